/*
 * Tests OpenMsgQueue=Y across two JVMs. Setup first keeps the error that the option gives without
 * QueueFilePath. It then writes a config with an absolute queue folder, runs main in a child JVM
 * that leaves KEPT undelivered, waits for that JVM to end, and initializes this JVM on the same
 * folder. The tests check delivery order, the queue file names and the redelivery of KEPT.
 */
package imix.client;

import static imix.client.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import imix.ConfigError;
import imix.Message;
import imix.client.TestSupport.RecordingListener;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TradingServer;

/**
 * OpenMsgQueue=Y: received messages pass through the persisted queue. A first JVM (main below)
 * leaves a message undelivered; this one delivers it.
 */
public class MessageQueueTest
{
	private static final RecordingListener listener = new RecordingListener();
	private static TradingServer server;
	private static File queueFolder;
	/**
	 * Catching this error in setup lets setup go on; a test then asserts it was thrown.
	 */
	private static ConfigError withoutQueueFilePath;

	/**
	 * The first JVM: KEPT's fromApp fails, so KEPT stays in the queue when the client stops.
	 */
	public static void main(String[] args) throws Exception
	{
		RecordingListener refusing = new RecordingListener()
		{
			public void fromApp(Message message, ImixSession session)
			{
				super.fromApp(message, session);
				// Throwing from fromApp for KEPT leaves KEPT in the queue, while DONE before it is
				// delivered normally.
				if (message.toString().contains("\00111=KEPT\001"))
					throw new IllegalStateException("not now");
			}
		};
		ImixApplication.initialize(refusing, args[0]);
		ImixSession session = new ImixSession("kept", "pw");
		session.start(5);
		session.send(TestSupport.order("DONE"));
		// Each send waits for its fromApp call, so both messages have reached the queue before the
		// session stops.
		next(refusing.fromApp);
		session.send(TestSupport.order("KEPT"));
		next(refusing.fromApp);
		session.stop();
		ImixApplication.stop();
	}

	@BeforeClass
	public static void initialize() throws Exception
	{
		Map<String, String> users = new HashMap<String, String>();
		users.put("kept", "pw");
		users.put("ordered", "pw");
		int port = TestSupport.freePort();
		server = new TradingServer(port, users);
		server.start();
		try
		{
			// This config sets OpenMsgQueue=Y but no QueueFilePath, which initialize must refuse.
			ImixApplication.initialize(listener, TestSupport.config(port, "OpenMsgQueue=Y\n", "SenderSubID=kept").getPath());
		}
		catch (ConfigError e)
		{
			withoutQueueFilePath = e;
		}
		File config = TestSupport.config(port, "OpenMsgQueue=Y\nQueueFilePath=queue\n", "SenderSubID=kept", "SenderSubID=ordered");
		queueFolder = new File(config.getParentFile(), "queue");
		// Replaces the relative folder with its full path, so both JVMs use the same folder
		// whatever their working directory.
		String text = new String(java.nio.file.Files.readAllBytes(config.toPath())).replace("=queue", "=" + queueFolder.getPath());
		TestSupport.write(config, text);
		// The child runs this class's main with the same class path and the config path as
		// args[0], writing its output to first.log beside the config.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), MessageQueueTest.class.getName(), config.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(config.getParentFile(), "first.log")).start();
		// This JVM initializes only after the child has ended, so the two never hold the same
		// queue files open at once; a second opener of a queue fails.
		assertTrue(first.waitFor(60, TimeUnit.SECONDS));
		ImixApplication.initialize(listener, config.getPath());
	}

	@AfterClass
	public static void stopAll()
	{
		ImixApplication.stop();
		server.stop();
	}

	@Test
	public void openMsgQueueWithoutQueueFilePathIsAConfigError()
	{
		assertNotNull(withoutQueueFilePath);
	}

	@Test
	public void messagesArriveInOrderThroughTheQueueFiles() throws Exception
	{
		ImixSession session = new ImixSession("ordered", "pw");
		assertTrue(session.start(5));
		for (String id : new String[] { "A", "B", "C" })
		{
			session.send(TestSupport.order(id));
		}
		for (String id : new String[] { "A", "B", "C" })
		{
			assertEquals(id, next(listener.fromApp).getString(11));
		}
		String files = Arrays.toString(queueFolder.list());
		// Each session must have its .queue and .offset files and a .time file named with its full
		// session id.
		assertTrue(files, files.contains("ordered-)SERVER.queue") && files.contains("ordered-)SERVER.offset")
			&& files.contains("FIX.4.4-CLIENT_ordered-)SERVER.time"));
		session.stop();
	}

	@Test
	public void anUndeliveredMessageIsDeliveredAfterARestartAsAPossibleDuplicate() throws Exception
	{
		ImixSession session = new ImixSession("kept", "pw");
		assertTrue(session.start(5));
		Message kept = next(listener.fromApp);
		assertEquals("KEPT", kept.getString(11));
		// Redelivered after the restart, KEPT carries Y in tag 43 (PossDupFlag).
		assertEquals("Y", kept.getHeader().getString(43));
		// DONE was delivered in the first JVM, so it does not come again.
		assertFalse(listener.fromApp.toString().contains("DONE"));
		session.stop();
	}
}
