/*
 * Makes fresh key stores with the JDK's keytool, then checks sessions over SSL. It covers a full
 * logon, order and logout; refusal without a trust store; an immediate ConfigError for a key store
 * that cannot be opened; caching of SSL contexts; and a trust manager that rejects the self-signed
 * certificate. The server, the listener and the temporary folder are shared by all tests.
 * [DEFAULT] turns SSL on and gives the key store password, so each section only names its stores.
 */
package imix.client;

import static imix.client.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import draroVio.SslContextCache;
import draroVio.TrustAllManagerFactory;
import imix.ConfigError;
import imix.client.TestSupport.RecordingListener;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TradingServer;

/**
 * Sessions over SSL to the stand-in trading server, with key stores made by keytool.
 */
public class SslTest
{
	private static final RecordingListener listener = new RecordingListener();
	private static File dir;
	private static TradingServer server;

	private static void keytool(String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		// Runs keytool from the running Java home's bin folder inside the temporary folder. Its
		// combined output goes to keytool.log, and the test fails unless keytool exits with 0.
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "keytool.log")).start().waitFor());
	}

	private static String store(String name)
	{
		return new File(dir, name).getPath();
	}

	@BeforeClass
	public static void initialize() throws Exception
	{
		dir = Files.createTempDirectory("ssl").toFile();
		// One RSA key pair for CN=localhost, valid two days. Its certificate is exported and
		// imported into trust.jks, so trust.jks is the only store that trusts the server.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keystore", "server.jks", "-storetype", "JKS",
			"-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-validity", "2");
		keytool("-exportcert", "-alias", "server", "-keystore", "server.jks", "-storepass", "secret", "-file", "server.cer");
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "trust.jks",
			"-storetype", "JKS", "-storepass", "secret");
		// The copies hold the same key under separate paths, giving each section its own file.
		for (String copy : new String[] { "client.jks", "other.jks", "wrong.jks" })
			Files.copy(new File(dir, "server.jks").toPath(), new File(dir, copy).toPath());
		Map<String, String> users = new HashMap<String, String>();
		users.put("sslok", "pw");
		users.put("notrust", "pw");
		int port = TestSupport.freePort();
		// The server's context comes from server.jks with no trust store.
		server = new TradingServer(port, users, SslContextCache.createSslContext(store("server.jks"), "secret", null, null));
		server.start();
		// sslok has a key store and a trust store; notrust has only a key store; badpw overrides
		// the password with a wrong one; missing names a file that is never created.
		ImixApplication.initialize(listener, TestSupport.config(port, "SocketUseSSL=Y\nSocketKeyStorePassword=secret\n",
			"SenderSubID=sslok\nSocketKeyStore=" + store("client.jks") + "\nSocketTrustStore=" + store("trust.jks")
				+ "\nSocketTrustStorePassword=secret",
			"SenderSubID=notrust\nSocketKeyStore=" + store("other.jks"),
			"SenderSubID=badpw\nSocketKeyStore=" + store("wrong.jks") + "\nSocketKeyStorePassword=wrong",
			"SenderSubID=missing\nSocketKeyStore=" + store("missing.jks")).getPath());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void aSessionLogsOnSendsAndLogsOutOverSsl() throws Exception
	{
		ImixSession session = new ImixSession("sslok", "pw");
		assertTrue(session.start(10));
		assertTrue(session.send(TestSupport.order("SECURE")));
		assertEquals("SECURE", next(listener.fromApp).getString(11));
		session.stop();
		// On logout the server receives a Logout (35=5) whose Text (58) is 11.
		assertEquals("11", TestSupport.field(TestSupport.received(server.received, "5"), 58));
	}

	@Test
	public void withoutATrustStoreASelfSignedServerIsRefused() throws Exception
	{
		// Without trust.jks the self-signed server is not accepted, so start returns false within
		// its 3 s.
		assertFalse(new ImixSession("notrust", "pw").start(3));
	}

	@Test
	public void aKeyStoreThatCanNotBeReadFailsTheStartAtOnce() throws Exception
	{
		for (String user : new String[] { "badpw", "missing" })
		{
			long begin = System.currentTimeMillis();
			try
			{
				// The ConfigError comes from opening the store, well before the 10 s timeout, as
				// the 5 s bound checks.
				new ImixSession(user, "pw").start(10);
				fail(user);
			}
			catch (ConfigError expected)
			{
			}
			assertTrue(System.currentTimeMillis() - begin < 5000);
		}
		// With a wrong password createSslContext returns null instead of throwing.
		assertNull(SslContextCache.createSslContext(store("wrong.jks"), "wrong", null, null));
	}

	@Test
	public void theSameKeyAndTrustStoresGiveTheCachedContext()
	{
		// Identical arguments return the same instance, while adding a trust store yields a
		// different one, so the trust store arguments count in the cache lookup.
		assertSame(SslContextCache.createSslContext(store("server.jks"), "secret", null, null),
			SslContextCache.createSslContext(store("server.jks"), "secret", null, null));
		assertNotSame(SslContextCache.createSslContext(store("server.jks"), "secret", null, null),
			SslContextCache.createSslContext(store("server.jks"), "secret", store("trust.jks"), "secret"));
	}

	@Test
	public void theFactorysTrustManagersRefuseASelfSignedCertificate() throws Exception
	{
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(Files.newInputStream(new File(dir, "server.cer").toPath()));
		// Despite the factory's name, its first manager throws CertificateException for the
		// self-signed server certificate.
		try
		{
			((X509TrustManager) TrustAllManagerFactory.trustAllManagers[0]).checkServerTrusted(
				new X509Certificate[] { certificate }, "RSA");
			fail();
		}
		catch (CertificateException expected)
		{
		}
	}
}
