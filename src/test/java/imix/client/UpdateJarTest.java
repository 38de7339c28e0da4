/*
 * Builds small jars at runtime, by compiling Java source with the system compiler or by writing
 * raw bytes, and initializes the application against each to see which implementation answers. The
 * tests run in name order, and each calls initialize anew. The order is no jar, then a jar whose
 * class cannot be defined, then a jar of working classes that log on and record the application
 * calls. The one trading server, which accepts user updated, is the only shared state.
 */
package imix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import draroVio.JarClassLoader;
import imix.ConfigError;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.ImixSessionExistingException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.TradingServer;

/**
 * ClientLauncher routes to the update.* classes of the jar at <parent of FileStorePath>/temp/oo.
 * The jar's classes record each call and hand it on to the bundled ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateJarTest
{
	/**
	 * Package of the bundled classes, used both in expected class names and in the sources that
	 * delegate to them.
	 */
	private static final String BUNDLED = "imix.client.impl.";
	/**
	 * Each source wraps the bundled class of the same simple name. The application class records
	 * the method name in calls before delegating; the session class wraps a bundled session
	 * object; the monitor class forwards directly.
	 */
	private static final String[] SOURCES = {
		"package update; import imix.client.core.*; import java.util.*; public class ImixApplicationImpl {"
			+ " public static final List<String> calls = new ArrayList<String>();"
			+ " public static void initialize(Listener l, String f) throws imix.ConfigError { calls.add(\"initialize\"); " + BUNDLED + "ImixApplicationImpl.initialize(l, f); }"
			+ " public static boolean isOpenMsgQueue() throws imix.ConfigError { calls.add(\"isOpenMsgQueue\"); return " + BUNDLED + "ImixApplicationImpl.isOpenMsgQueue(); }"
			+ " public static ParseLogoutReason getParser() { calls.add(\"getParser\"); return " + BUNDLED + "ImixApplicationImpl.getParser(); }"
			+ " public static void stop() { calls.add(\"stop\"); " + BUNDLED + "ImixApplicationImpl.stop(); } }",
		"package update; import imix.*; import imix.client.core.*; public class ImixSessionImpl implements ISession { final ISession s;"
			+ " public ImixSessionImpl(String u, String p, String m, ImixSession h) throws Exception { s = new " + BUNDLED + "ImixSessionImpl(u, p, m, h); }"
			+ " public ImixSessionImpl(String u, String p, String a, String b, ImixSession h) throws Exception { s = new " + BUNDLED + "ImixSessionImpl(u, p, a, b, h); }"
			+ " public static ImixSession lookupIMIXSession(SessionID i) { return " + BUNDLED + "ImixSessionImpl.lookupIMIXSession(i); }"
			+ " public static ImixSession lookupIMIXSession(Message m) { return " + BUNDLED + "ImixSessionImpl.lookupIMIXSession(m); }"
			+ " public Object getLock() { return s.getLock(); } public DataDictionary getDataDictionary() { return s.getDataDictionary(); }"
			+ " public void setEnabled(boolean e) { s.setEnabled(e); } public boolean start() throws ConfigError { return s.start(); }"
			+ " public boolean start(boolean r) throws ConfigError { return s.start(r); } public boolean start(int t) throws ConfigError { return s.start(t); }"
			+ " public boolean start(String n) throws ConfigError { return s.start(n); } public boolean start(int t, boolean r) throws ConfigError { return s.start(t, r); }"
			+ " public boolean start(int t, boolean r, String n) throws ConfigError { return s.start(t, r, n); } public boolean isStarted() { return s.isStarted(); }"
			+ " public void stop() { s.stop(); } public void stop(boolean d) { s.stop(d); } public boolean send(Message m) { return s.send(m); } }",
		"package update; public class ImixMonitorImpl { public static void initialize(String f) { " + BUNDLED + "ImixMonitorImpl.initialize(f); }"
			+ " public static imix.client.core.IMonitor getInstance() { return " + BUNDLED + "ImixMonitorImpl.getInstance(); } }" };

	private static TradingServer server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		port = TestSupport.freePort();
		server = new TradingServer(port, Collections.singletonMap("updated", "pw"));
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** A config whose update jar holds the given classes: name, then bytes or source. */
	private static String config(String user, Object... classes) throws Exception
	{
		File config = TestSupport.config(port, "", "SenderSubID=" + user);
		File classDir = new File(config.getParentFile(), "classes");
		// FileStorePath from TestSupport.config is <dir>/store, so its parent is dir and the jar
		// lands at dir/temp/oo.
		File jar = new File(config.getParentFile(), "temp/oo");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			// classes must hold name and content pairs, read two entries at a time.
			for (int i = 0; i < classes.length; i += 2)
			{
				String path = "update/" + classes[i];
				byte[] bytes;
				if (classes[i + 1] instanceof String)
				{
					File source = new File(classDir, path + ".java");
					source.getParentFile().mkdirs();
					Files.write(source.toPath(), ((String) classes[i + 1]).getBytes());
					// Compiles against the test's own class path so the source can refer to the
					// bundled classes. The system compiler exists only on a JDK, and run returns 0
					// on success.
					assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
						System.getProperty("java.class.path"), "-d", classDir.getPath(), source.getPath()));
					bytes = Files.readAllBytes(new File(classDir, path + ".class").toPath());
				}
				else
					bytes = (byte[]) classes[i + 1];
				out.putNextEntry(new JarEntry(path + ".class"));
				out.write(bytes);
			}
		}
		return config.getPath();
	}

	private static String implementation(ImixSession session)
	{
		// The class of the object the ImixSession delegates to shows which implementation was
		// chosen.
		return session.getImpl().getClass().getName();
	}

	@Test
	public void aWithoutAJarTheBundledClassesAnswer() throws Exception
	{
		File config = TestSupport.config(port, "", "SenderSubID=plain");
		// With FileStorePath removed the config gives no folder for a jar, and the bundled session
		// class answers.
		String text = new String(Files.readAllBytes(config.toPath())).replaceAll("FileStorePath=.*\n", "");
		ImixApplication.initialize(new TestSupport.RecordingListener(), TestSupport.write(config, text).getPath());
		assertEquals(BUNDLED + "ImixSessionImpl", implementation(new ImixSession("plain", "pw")));
		// A FileStorePath with no folder in it: the jar is looked for under the working folder.
		new JarClassLoader(TestSupport.write(config, "FileStorePath=store\n").getPath());
	}

	@Test
	public void bAClassThatCanNotBeDefinedLeavesTheBundledClasses() throws Exception
	{
		ImixApplication.initialize(new TestSupport.RecordingListener(),
			config("fallback", "ImixSessionImpl", new byte[] { 1, 2, 3 }));
		assertEquals(BUNDLED + "ImixSessionImpl", implementation(new ImixSession("fallback", "pw")));
	}

	@Test
	public void cTheJarClassesAnswerAndStillLogOn() throws Exception
	{
		ImixApplication.initialize(new TestSupport.RecordingListener(), config("updated", "ImixApplicationImpl", SOURCES[0],
			"ImixSessionImpl", SOURCES[1], "ImixMonitorImpl", SOURCES[2]));
		ImixSession session = new ImixSession("updated", "pw");
		assertEquals("update.ImixSessionImpl", implementation(session));
		// Logs on through the jar's session class, which hands each call to a bundled session.
		assertTrue(session.start(5));
		try
		{
			// The refusals of a twin and of "*" still hold with the jar classes, since the wrapper
			// builds a bundled session in its constructor.
			new ImixSession("updated", "pw");
			fail();
		}
		catch (ImixSessionExistingException expected)
		{
		}
		try
		{
			new ImixSession("*", "pw");
			fail();
		}
		catch (ConfigError expected)
		{
		}
		ImixApplication.isOpenMsgQueue();
		ImixApplication.getParser();
		ImixApplication.stop();
		// update.ImixApplicationImpl is not on the test class path, so its calls list is read by
		// reflection through the class loader of the jar's session class.
		List<?> calls = (List<?>) session.getImpl().getClass().getClassLoader().loadClass("update.ImixApplicationImpl")
			.getField("calls").get(null);
		// These four entries, in this order, show that the jar's application class handled
		// initialize and every later application call.
		assertEquals(Arrays.asList("initialize", "isOpenMsgQueue", "getParser", "stop"), calls);
		// The stop logged the session out, so the server receives a Logout.
		assertEquals("5", TestSupport.field(TestSupport.received(server.received, "5"), 35));
	}
}
