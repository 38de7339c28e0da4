/*
 * Trust manager factory SPI whose single shared trust manager forwards every check to a platform
 * default X509 trust manager. That default manager is built anew on each call, from the default
 * algorithm and a null key store, so certificates are checked against the platform's default trust
 * material. Both engineInit methods ignore their arguments, and engineGetTrustManagers always
 * returns the same public array holding that one manager.
 */
package draroVio;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Implement a trust manager factory whose managers check every certificate chain they see against
 * the platform's default trust store; the key store given to init is not used.
 */
public final class TrustAllManagerFactory extends TrustManagerFactorySpi
{
   /**
    * One stateless instance serves every caller; each method builds its own default manager.
    */
   private static X509TrustManager trustAllManager = new X509TrustManager()
   {
      public final void checkClientTrusted(
         final X509Certificate[] x509Certificates, final String s)
         throws CertificateException
      {
         TrustAllManagerFactory.defaultManager().checkClientTrusted(x509Certificates, s);
      }

      public final void checkServerTrusted(
         final X509Certificate[] x509Certificates, final String s)
         throws CertificateException
      {
         TrustAllManagerFactory.defaultManager().checkServerTrusted(x509Certificates, s);
      }

      public final X509Certificate[] getAcceptedIssuers()
      {
         try
         {
            return TrustAllManagerFactory.defaultManager().getAcceptedIssuers();
         }
         catch (CertificateException e)
         {
            // When no default manager can be built, no issuers are reported rather than failing.
            return new X509Certificate[0];
         }
      }
   };

   private static X509TrustManager defaultManager() throws CertificateException
   {
      try
      {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null key store makes the factory use the platform's default trust store.
         factory.init((KeyStore) null);
         // Only the first manager of the default factory is used, cast to X509TrustManager.
         return (X509TrustManager) factory.getTrustManagers()[0];
      }
      catch (GeneralSecurityException e)
      {
         // Wrapped so the check methods can report setup failures through the CertificateException
         // they declare.
         throw new CertificateException(e);
      }
   }

   /**
    * Public and returned directly, so every caller shares this one array instance.
    */
   public static final TrustManager[] trustAllManagers =
      new TrustManager[] { TrustAllManagerFactory.trustAllManager };

   protected final TrustManager[] engineGetTrustManagers()
   {
      return TrustAllManagerFactory.trustAllManagers;
   }

   /**
    * Nothing to initialise: trust decisions never depend on the given key store.
    */
   protected final void engineInit(final KeyStore keyStore)
      throws KeyStoreException
   { }

   protected final void engineInit(final ManagerFactoryParameters managerFactoryParameters)
      throws InvalidAlgorithmParameterException
   { }
}
