/*
 * Checks the client's link to a monitor server that comes up only after the client is initialized.
 * The four tests run in name order because each builds on the last: a connects, b and c use that
 * connection, and d closes it. The recording listener and both servers are static and shared
 * across the tests. The client's private monitor threads are reached by reflection.
 */
package imix.client;

import static imix.client.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import draroVio.ClientLauncher;
import draroVio.ThreadManager;
import imix.client.TestSupport.RecordingListener;
import imix.client.core.IMonitor;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.monitor.MonitorMessage;
import imix.client.impl.ImixMonitorImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MonitorServer;
import standin.TradingServer;

/**
 * The client's reports to the stand-in monitor server, which starts after the client. The
 * monitor's waits of 30 s and 5 min are cut short by interrupting its threads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorTest
{
	private static final RecordingListener listener = new RecordingListener();
	private static TradingServer server;
	private static MonitorServer monitorServer;

	@BeforeClass
	public static void initialize() throws Exception
	{
		int port = TestSupport.freePort();
		server = new TradingServer(port, Collections.singletonMap("user1", "pw"));
		server.start();
		int monitorPort = TestSupport.freePort();
		monitorServer = new MonitorServer(monitorPort);
		// The monitor host and port go into [DEFAULT], so every session section sees them. The
		// monitor server is created but not started, so waitForConnections(0) holds until test a
		// starts it.
		ImixApplication.initialize(listener, TestSupport.config(port,
			"MonitorServerIp=127.0.0.1\nMonitorServerPort=" + monitorPort + "\n", "SenderSubID=user1").getPath());
	}

	@AfterClass
	public static void stopServers()
	{
		server.stop();
		monitorServer.stop();
	}

	/** Interrupts the monitor's thread once it sleeps between two runs. */
	private static void interrupt(String name) throws Exception
	{
		Field field = ImixMonitorImpl.class.getDeclaredField(name);
		field.setAccessible(true);
		// Reads the thread from the singleton monitor. The loop polls every 50 ms with no upper
		// bound, so a thread that never sleeps keeps the test waiting.
		Thread thread = (Thread) field.get(ImixMonitorImpl.getInstance());
		while (thread.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(50);
		thread.interrupt();
	}

	private static void waitForConnections(int count) throws InterruptedException
	{
		// Polls up to 100 times at 100 ms, about 10 s, then asserts the count, so a slow connect
		// fails showing the actual count.
		for (int i = 0; i < 100 && monitorServer.connections() != count; i++)
			Thread.sleep(100);
		assertEquals(count, monitorServer.connections());
	}

	@Test
	public void aTheClientConnectsAtItsNextTry() throws Exception
	{
		waitForConnections(0);
		monitorServer.start();
		// Starting the server is not enough on its own: the client only retries after its wait, so
		// its start thread is woken to try at once.
		interrupt("startThread");
		waitForConnections(1);
	}

	@Test
	public void bExceptionsAndRecordsReachTheServer() throws Exception
	{
		IMonitor monitor = ClientLauncher.getInstance().getMonitor();
		monitor.handleException("someThread", new Exception("boom"));
		// handleException arrives as one MonitorMessage of type 2 whose list holds the thread name
		// and then the exception message; a plain send arrives as the bare string.
		MonitorMessage message = (MonitorMessage) next(monitorServer.received);
		assertEquals(2, message.getType());
		assertEquals(Arrays.asList("someThread", "boom"), message.getList());
		monitor.send("any record");
		assertEquals("any record", next(monitorServer.received));
	}

	@Test
	public void cTheLastApplicationMessageOfASessionGoesIntoTheReport() throws Exception
	{
		ImixSession session = new ImixSession("user1", "pw");
		assertTrue(session.start(5));
		session.send(TestSupport.order("REPORTED"));
		next(listener.fromApp);
		// Blocks until an empty task on the shared executor has run, so work queued there ahead of
		// it has been taken up before the report thread is woken.
		ThreadManager.executor.submit(() -> null).get();
		interrupt("applThread");
		MonitorMessage report = (MonitorMessage) next(monitorServer.received);
		assertEquals(4, report.getType());
		// The report maps each session's id text to its last application message in wire form; the
		// check looks for ClOrdID (tag 11) equal to REPORTED between SOH separators.
		assertTrue(report.getMap().get("FIX.4.4:CLIENT/user1->SERVER").contains("\00111=REPORTED\001"));
		session.stop();
	}

	@Test
	public void dStopClosesTheMonitorConnection() throws Exception
	{
		// Stopping the application must drop the monitor socket, which the server sees as zero
		// connections.
		ImixApplication.stop();
		waitForConnections(0);
	}
}
