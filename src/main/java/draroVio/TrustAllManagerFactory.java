package draroVio;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Implement a dummy trust manager factory that does in fact trust all certificates it sees.
 */
public final class TrustAllManagerFactory extends TrustManagerFactorySpi
{
   private static X509TrustManager trustAllManager = new X509TrustManager()
   {
      public final void checkClientTrusted(
         final X509Certificate[] x509Certificates, final String s)
         throws CertificateException
      { }

      public final void checkServerTrusted(
         final X509Certificate[] x509Certificates, final String s)
         throws CertificateException
      { }

      public final X509Certificate[] getAcceptedIssuers()
      {
         return new X509Certificate[0];
      }
   };

   public static final TrustManager[] trustAllManagers =
      new TrustManager[] { TrustAllManagerFactory.trustAllManager };

   protected final TrustManager[] engineGetTrustManagers()
   {
      return TrustAllManagerFactory.trustAllManagers;
   }

   protected final void engineInit(final KeyStore keyStore)
      throws KeyStoreException
   { }

   protected final void engineInit(final ManagerFactoryParameters managerFactoryParameters)
      throws InvalidAlgorithmParameterException
   { }
}
