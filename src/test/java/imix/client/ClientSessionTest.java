package imix.client;

import static imix.client.TestSupport.field;
import static imix.client.TestSupport.next;
import static imix.client.TestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import draroVio.SessionHandler;
import imix.Message;
import imix.SessionID;
import imix.StringField;
import imix.client.TestSupport.RecordingListener;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TradingServer;

/**
 * A user program's path against the stand-in trading server: initialize, start, send, stop.
 */
public class ClientSessionTest
{
	private static TradingServer server;
	private static final RecordingListener listener = new RecordingListener();

	@BeforeClass
	public static void initialize() throws Exception
	{
		int port = TestSupport.freePort();
		Map<String, String> users = new HashMap<String, String>();
		users.put("user1", "pw1");
		users.put("user2", "pw2");
		users.put("user3", "pw3");
		users.put("user4", "pw4");
		server = new TradingServer(port, users);
		server.start();
		// The template section, marked InitiatorTemplate=Y, gets no handler of its own, as the
		// next test checks; user4 has no section, yet its session starts.
		ImixApplication.initialize(listener, TestSupport.config(port, "",
			"SenderSubID=user1", "SenderSubID=*\nInitiatorTemplate=Y", "SenderSubID=user2", "SenderSubID=user3").getPath());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void initializeCreatesAHandlerForEachSectionThatIsNotATemplate()
	{
		assertNotNull(SessionHandler.lookupSession(new SessionID("FIX.4.4", "CLIENT", "SERVER", "user1", "")));
		assertNotNull(SessionHandler.lookupSession(new SessionID("FIX.4.4", "CLIENT", "SERVER", "user2", "")));
		assertNull(SessionHandler.lookupSession(new SessionID("FIX.4.4", "CLIENT", "SERVER", "*", "")));
		// Reason code 11 maps to this text, the same code stop puts in the logout's Text.
		assertEquals("logout requested by the user", ImixApplication.getParser().getLogoutReason("11"));
	}

	@Test
	public void startReturnsOnceLoggedOnWithTheVersionsAndCredentials() throws Exception
	{
		ImixSession session = new ImixSession("user1", "pw1");
		long begin = System.currentTimeMillis();
		assertTrue(session.start());
		// start returns only once logged on; ten seconds bounds that wait.
		assertTrue(System.currentTimeMillis() - begin < 10000);
		assertSame(session, next(listener.logons));
		assertTrue(session.isStarted());
		// The Logon carries 1128 and 1129 (ApplVerID and CstmApplVerID), the engine version in
		// 9100, and the user and password in 553 and 554.
		String logon = received(server.received, "A");
		assertEquals("101", field(logon, 1128));
		assertEquals("1.0", field(logon, 1129));
		assertEquals("1.0.0", field(logon, 9100));
		assertEquals("user1", field(logon, 553));
		assertEquals("pw1", field(logon, 554));
	}

	@Test
	public void sendReachesTheServerAndTheEchoComesBack() throws Exception
	{
		ImixSession session = new ImixSession("user2", "pw2");
		// Before start, send refuses the message and returns false.
		assertFalse(session.send(TestSupport.order("NOT-SENT")));
		assertTrue(session.start());
		assertTrue(session.send(TestSupport.order("ORDER-2")));
		// toApp sees the order going out, the server receives it as a D message, and the echo
		// comes back through fromApp with user2 in tag 57.
		assertEquals("ORDER-2", next(listener.toApp).getString(11));
		assertEquals("ORDER-2", field(received(server.received, "D"), 11));
		Message echo = next(listener.fromApp);
		assertEquals("ORDER-2", echo.getString(11));
		assertEquals("user2", echo.getHeader().getString(57));
	}

	@Test
	public void aTextWithChineseCharactersComesBackUnchanged() throws Exception
	{
		ImixSession session = new ImixSession("user4", "pw4");
		assertTrue(session.start());
		// Removing this session's logon and clearing the queues, here and at the end, keeps this
		// test's events from being read by another test.
		listener.logons.remove(session);
		Message order = TestSupport.order("ORDER-4");
		// Tag 58 holds Chinese characters and an accented Latin letter, so the round trip must
		// keep non-ASCII text.
		order.setField(new StringField(58, "\u5ba2\u6237\u5907\u6ce8 \u00e9"));
		listener.fromApp.clear();
		assertTrue(session.send(order));
		assertEquals("\u5ba2\u6237\u5907\u6ce8 \u00e9", next(listener.fromApp).getString(58));
		listener.toApp.clear();
		server.received.clear();
	}

	@Test
	public void stopLogsOutWithReasonEleven() throws Exception
	{
		ImixSession session = new ImixSession("user3", "pw3");
		assertTrue(session.start());
		// Clearing first makes next return this session's logout.
		listener.logouts.clear();
		session.stop();
		// stop sends the logout with reason code "11" in tag 58.
		assertEquals("11", field(received(server.received, "5"), 58));
		assertSame(session, next(listener.logouts));
		assertFalse(session.isStarted());
	}
}
