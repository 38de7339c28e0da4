package draroVio;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SslContextCache
{
   private static final Map<String, SSLContext> sslContexts = new HashMap<String, SSLContext>();

   /**
    * Returns the cached SSL context for the given key store and trust store, creating it if needed.
    * Without a trust store, server certificates are checked against the platform's default trust store.
    */
   public static SSLContext createSslContext(String keyStoreFile,
      String keyStorePassword, String trustStoreFile, String trustStorePassword)
   {
      synchronized (SslContextCache.sslContexts)
      {
         // The trust store is part of the key, as in the check below: it decides whom the context trusts.
         String key = keyStoreFile + '\0' + (trustStoreFile == null || trustStorePassword == null ? "" : trustStoreFile);
         SSLContext sslContext = SslContextCache.sslContexts.get(key);

         if (sslContext == null)
         {
            try
            {
               sslContext = SSLContext.getInstance("TLSv1.2");

               // Get the key from the keystore.
               KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
               KeyStore keyStore = KeyStore.getInstance("JKS");

               keyStore.load(new FileInputStream(keyStoreFile), keyStorePassword.toCharArray());
               kmf.init(keyStore, keyStorePassword.toCharArray());

               KeyManager[] kManagers = kmf.getKeyManagers();

               if (trustStoreFile == null || trustStorePassword == null)
               {
                  sslContext.init(kManagers, null, null);
               }
               else
               {
                  // Get the trusted certificates from the trust store.
                  TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                  KeyStore trustStore = KeyStore.getInstance("JKS");

                  trustStore.load(new FileInputStream(trustStoreFile), trustStorePassword.toCharArray());
                  tmf.init(trustStore);

                  sslContext.init(kManagers, tmf.getTrustManagers(), null);
               }

               SslContextCache.sslContexts.put(key, sslContext);
            }
            catch (Exception e)
            {
               sslContext = null;
            }
         }

         return sslContext;
      }
   }
}
