package imix.client;

import static imix.client.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import imix.client.TestSupport.RecordingListener;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TradingServer;

/**
 * The stand-in trading server goes away and comes back on the same port.
 */
public class ConnectionLossTest
{
	private static final RecordingListener listener = new RecordingListener();
	private static TradingServer server;

	@BeforeClass
	public static void initialize() throws Exception
	{
		Map<String, String> users = new HashMap<String, String>();
		for (String user : new String[] { "manual", "auto", "stopper", "disabled" })
		{
			users.put(user, "pw");
		}
		int port = TestSupport.freePort();
		server = new TradingServer(port, users);
		server.start();
		ImixApplication.initialize(listener, TestSupport.config(port, "", "SenderSubID=manual",
			"SenderSubID=auto\nAutoConnect=1", "SenderSubID=stopper\nAutoConnect=1", "SenderSubID=disabled").getPath());
	}

	@After
	public void serverBack() throws Exception
	{
		// Tests end with the server stopped, so it is started again before the next test.
		server.start();
		listener.errors.clear();
		listener.logons.clear();
		listener.logouts.clear();
	}

	private static ImixSession started(String user) throws Exception
	{
		ImixSession session = new ImixSession(user, "pw");
		assertTrue(session.start(2));
		return session;
	}

	@Test
	public void withoutReconnectionALostConnectionIsReportedOnceAndStaysDown() throws Exception
	{
		ImixSession session = started("manual");
		server.stop();
		// Without reconnection the drop yields a logout and an error, and the session stays down.
		assertSame(session, next(listener.logouts));
		assertSame(session, next(listener.errors));
		assertFalse(session.isStarted());
		server.start();
		// No error in five seconds after the server is back shows no retry runs; the session can
		// still be started by hand.
		assertNull(listener.errors.poll(5, TimeUnit.SECONDS));
		assertFalse(session.isStarted());
		assertTrue(session.start(2));
		session.stop();
		server.stop();
	}

	@Test
	public void withReconnectionTheSessionLogsOnAgainWhenTheServerIsBack() throws Exception
	{
		ImixSession session = started("auto");
		session.stop();
		assertTrue(session.start(2));
		server.stop();
		// Two errors arrive while the server is down: with AutoConnect=1 the session keeps trying
		// and reports again.
		assertSame(session, next(listener.errors));
		assertSame(session, next(listener.errors));
		listener.logons.clear();
		server.start();
		// Allows up to 15 seconds for the automatic logon after the server returns, then checks
		// the session works by a round trip.
		assertSame(session, listener.logons.poll(15, TimeUnit.SECONDS));
		assertTrue(session.isStarted());
		listener.fromApp.clear();
		assertTrue(session.send(TestSupport.order("AGAIN")));
		assertEquals("AGAIN", next(listener.fromApp).getString(11));
		session.stop();
		server.stop();
	}

	/**
	 * The timeout of 30000 ms bounds the whole test.
	 */
	@Test(timeout = 30000)
	public void aStoppedSessionIsNeitherReconnectedNorReported() throws Exception
	{
		ImixSession session = started("stopper");
		server.stop();
		assertSame(session, next(listener.errors));
		session.stop();
		listener.errors.clear();
		server.received.clear();
		server.start();
		// Four quiet seconds after the server returns show the stopped session makes no reconnect
		// attempt, and no error is reported.
		assertNull(server.received.poll(4, TimeUnit.SECONDS));
		assertTrue(listener.errors.isEmpty());
		server.stop();
	}

	@Test
	public void aDisabledSessionIsNotReported() throws Exception
	{
		ImixSession session = started("disabled");
		// setEnabled(false) keeps the error from being reported, while the logout still arrives.
		session.setEnabled(false);
		server.stop();
		assertSame(session, next(listener.logouts));
		assertNull(listener.errors.poll(5, TimeUnit.SECONDS));
	}
}
