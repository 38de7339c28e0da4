/*
 * Exercises the session API against a TradingServer: sessions built from their own sections or
 * from the template, every start overload, password change and failure, lookups, live config
 * updates, settings readers, dictionaries and the session log. All tests share one initialized
 * application, one listener and the server's received queue. @Before empties the logon and
 * received queues, and @After stops every session registered through start. Each test picks its
 * own users, so state left by another test does not collide.
 */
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
import static org.junit.Assert.fail;

import draroVio.SessionHandler;
import imix.ConfigError;
import imix.DataDictionary;
import imix.Message;
import imix.SessionID;
import imix.client.TestSupport.RecordingListener;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.ImixSessionExistingException;
import imix.client.impl.ImixApplicationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TradingServer;

/**
 * The public calls of ImixApplication and ImixSession against the stand-in trading server; users
 * without a section of their own come from the template, which comes first.
 */
public class SessionApiTest
{
	private static final RecordingListener listener = new RecordingListener();
	/**
	 * Sessions to stop after each test; a session is added before its start is attempted, so a
	 * failed start is still cleaned up.
	 */
	private static final List<ImixSession> started = new ArrayList<ImixSession>();
	private static TradingServer server;
	private static TradingServer otherServer;
	private static String otherPort;

	@BeforeClass
	public static void initialize() throws Exception
	{
		Map<String, String> users = new HashMap<String, String>();
		for (String user : new String[] { "own", "dyn", "mkt", "compuser", "svcuser", "again", "t1", "t2", "t3",
			"t4", "t5", "look", "moved", "dict", "beat" })
		{
			users.put(user, "pw");
		}
		// Only changer starts with password old, which aNewPasswordReplacesTheStoredOne changes to
		// new.
		users.put("changer", "old");
		int port = TestSupport.freePort();
		server = new TradingServer(port, users);
		server.start();
		int other = TestSupport.freePort();
		otherPort = String.valueOf(other);
		// A second server with the same users, started only by
		// updateRedirectsTheMatchingSectionsOnly as the target of a port redirect.
		otherServer = new TradingServer(other, users);
		// The first section is the template (SenderSubID=*), and each later string becomes a
		// section for one user. Users such as dyn, t1 or look have no section and are built from
		// the template. nodict has a section but no server account, since its test never connects.
		ImixApplication.initialize(listener, TestSupport.config(port, "",
			"SenderSubID=*\nInitiatorTemplate=Y", "SenderSubID=own\nTargetSubID=DESK", "SenderSubID=compuser",
			"SenderSubID=svcuser\nServiceID=SVC", "SenderSubID=moved", "SenderSubID=dict\nValidateFieldsOutOfOrder=N",
			"SenderSubID=nodict\nUseDataDictionary=N", "SenderSubID=beat\nHeartBtInt=1").getPath());
	}

	@AfterClass
	public static void stopServers()
	{
		server.stop();
		otherServer.stop();
	}

	@Before
	public void clear()
	{
		listener.logons.clear();
		server.received.clear();
	}

	@After
	public void stopSessions()
	{
		for (ImixSession session : started)
		{
			// stop(true) runs on every registered session, including ones whose start failed.
			session.stop(true);
		}
		started.clear();
	}

	private static ImixSession start(ImixSession session) throws ConfigError
	{
		started.add(session);
		// Waits up to 5 s for the logon; the session is already listed, so @After still stops it
		// if this assert fails.
		assertTrue(session.start(5));
		return session;
	}

	private static SessionID id(String user, String targetSubID)
	{
		// Every id here uses FIX.4.4 and the CLIENT/SERVER comp ids from [DEFAULT]. The target sub
		// id is "" for template sessions and DESK only for own.
		return new SessionID("FIX.4.4", "CLIENT", "SERVER", user, targetSubID);
	}

	@Test
	public void aUserGetsItsOwnSectionOrOneMadeFromTheTemplate() throws Exception
	{
		ImixSession own = start(new ImixSession("own", "pw"));
		assertSame(own, ImixSession.lookupIMIXSession(id("own", "DESK")));

		ImixSession dynamic = start(new ImixSession("dyn", "pw"));
		// A template session has no TargetSubID, so it is found under an empty one; it is also
		// known to SessionHandler and reported through onLogon.
		assertSame(dynamic, ImixSession.lookupIMIXSession(id("dyn", "")));
		assertNotNull(SessionHandler.lookupSession(id("dyn", "")));
		assertTrue(listener.logons.contains(dynamic));

		// Only builds the market form without starting it; the market name ends its toString.
		assertTrue(new ImixSession("mkt", "pw", "CNY").toString().endsWith("market:CNY"));
		// The four-argument forms still resolve to an id with the [DEFAULT] comp ids, so a lookup
		// under id(user, "") returns the same object.
		assertSame(start(new ImixSession("compuser", "pw", "client", "server")),
			ImixSession.lookupIMIXSession(id("compuser", "")));
		assertSame(start(new ImixSession("svcuser", "pw", "Client", "svc")),
			ImixSession.lookupIMIXSession(id("svcuser", "")));
	}

	@Test
	public void creatingASessionFailsForABadUserNoSectionOrATwin() throws Exception
	{
		// An empty user and the template's own "*" are both refused at construction.
		for (String user : new String[] { "", "*" })
		{
			try
			{
				new ImixSession(user, "pw");
				fail(user);
			}
			catch (ConfigError expected)
			{
			}
		}
		try
		{
			// With no section and a target comp id other than the template's SERVER, construction
			// fails with ConfigError.
			new ImixSession("nobody", "pw", "CLIENT", "NOWHERE");
			fail();
		}
		catch (ConfigError expected)
		{
		}
		ImixSession first = start(new ImixSession("again", "pw"));
		try
		{
			// A second object for a user whose session is live is refused. Stopping an unstarted
			// session is allowed, and once the first is stopped the same user can be created and
			// started again.
			new ImixSession("again", "pw");
			fail();
		}
		catch (ImixSessionExistingException expected)
		{
		}
		new ImixSession("unstarted", "pw").stop();
		first.stop();
		assertTrue(start(new ImixSession("again", "pw")).isStarted());
	}

	@Test
	public void everyStartOverloadLogsOn() throws Exception
	{
		assertTrue(start(new ImixSession("t1", "pw")).isStarted());
		ImixSession noReset = new ImixSession("t3", "pw");
		started.add(noReset);
		assertTrue(noReset.start(5, false));

		ImixSession reset = new ImixSession("t2", "pw");
		started.add(reset);
		assertTrue(reset.start(true));
		// The server's queue may hold the logons of t1 and t3 first, so logons are read until
		// SenderSubID (tag 50) is t2.
		String logon = received(server.received, "A");
		while (!"t2".equals(field(logon, 50)))
		{
			logon = received(server.received, "A");
		}
		// A reset start sends ResetSeqNumFlag=Y (141) with MsgSeqNum 1 (34), and this logon
		// carries no Password field (554).
		assertEquals("Y", field(logon, 141));
		assertEquals("1", field(logon, 34));
		assertNull(field(logon, 554));

		ImixSession withNewPassword = new ImixSession("t4", "pw");
		started.add(withNewPassword);
		assertTrue(withNewPassword.start(5, false, "pw"));
	}

	@Test
	public void aNewPasswordReplacesTheStoredOne() throws Exception
	{
		ImixSession session = new ImixSession("changer", "old");
		// The new password goes out as NewPassword (925) in the logon; after the stop, the new
		// password is the one that logs changer on.
		assertTrue(session.start("new"));
		assertEquals("new", field(received(server.received, "A"), 925));
		session.stop();
		assertTrue(start(new ImixSession("changer", "new")).isStarted());
		try
		{
			// t6 has no server account; the test expects the IllegalArgumentException for the
			// empty password, not a false return.
			new ImixSession("t6", "pw").start("");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void aWrongPasswordFailsOnceTheTimeoutHasPassed() throws Exception
	{
		ImixSession session = new ImixSession("t5", "wrong");
		long begin = System.currentTimeMillis();
		// start(2) returns false only after the whole 2 s have passed. No onLogon follows, and the
		// id maps to no session.
		assertFalse(session.start(2));
		assertTrue(System.currentTimeMillis() - begin >= 2000);
		assertTrue(listener.logons.isEmpty());
		assertNull(ImixSession.lookupIMIXSession(id("t5", "")));
	}

	@Test
	public void lookupsFindTheSessionOfAnIdOrAReceivedMessage() throws Exception
	{
		ImixSession session = start(new ImixSession("look", "pw"));
		assertSame(session, ImixSession.lookupIMIXSession(id("look", "")));
		listener.fromApp.clear();
		assertTrue(session.send(TestSupport.order("LOOK-1")));
		Message echo = next(listener.fromApp);
		// The echo the server sends back carries TargetSubID (57) look, from which the receiving
		// session is found; with that field cut out of the wire text, the lookup yields null.
		assertSame(session, ImixSession.lookupIMIXSession(echo));
		Message noTargetSubID = new Message();
		noTargetSubID.fromString(echo.toString().replace("\00157=look", ""));
		assertNull(ImixSession.lookupIMIXSession(noTargetSubID));
	}

	@Test
	public void updateRedirectsTheMatchingSectionsOnly() throws Exception
	{
		otherServer.start();
		Properties match = new Properties();
		match.setProperty("SenderSubID", "MOVED");
		Properties remote = new Properties();
		remote.setProperty("SocketConnectPort", otherPort);
		// Sections whose properties match get the remote values. The match says MOVED while the
		// section says moved, and moved is still redirected, while own keeps its port.
		ImixApplication.update(match, remote);
		SessionID moved = id("moved", "");
		assertEquals(otherPort,
			ImixApplicationImpl.getSessionSettings().getSessionProperties(moved).getProperty("SocketConnectPort"));
		assertFalse(otherPort.equals(
			ImixApplicationImpl.getSessionSettings().getSessionProperties(id("own", "DESK")).getProperty("SocketConnectPort")));
		start(new ImixSession("moved", "pw"));
		// The logon of moved arrives at otherServer, so the new port is used at start.
		assertEquals("moved", field(received(otherServer.received, "A"), 50));
	}

	@Test
	public void parserAndOpenMsgQueueReadTheSettings() throws Exception
	{
		// The parser maps logout reason codes to text: 22 has an entry, 99 has none.
		assertEquals("schedule is overtime", ImixApplication.getParser().getLogoutReason("22"));
		assertNull(ImixApplication.getParser().getLogoutReason("99"));
		assertFalse(ImixApplication.isOpenMsgQueue());
		Properties defaults = ImixApplicationImpl.getSessionSettings().getProperties();
		// The [DEFAULT] properties are changed in place, so the finally removes the key to keep
		// other tests at the default false. Only Y reads as true; yes is rejected with ConfigError
		// rather than read as false.
		defaults.setProperty("OpenMsgQueue", "Y");
		try
		{
			assertTrue(ImixApplication.isOpenMsgQueue());
			defaults.setProperty("OpenMsgQueue", "yes");
			ImixApplication.isOpenMsgQueue();
			fail();
		}
		catch (ConfigError expected)
		{
		}
		finally
		{
			defaults.remove("OpenMsgQueue");
		}
	}

	@Test
	public void theDictionaryFollowsTheSection() throws Exception
	{
		// getDataDictionary works on unstarted sessions and follows the section: dict turns off
		// the field-order check, dyn2 from the template keeps it on, and nodict has no dictionary.
		DataDictionary dictionary = new ImixSession("dict", "pw").getDataDictionary();
		assertEquals("FIX.4.4", dictionary.getVersion());
		assertFalse(dictionary.isCheckFieldsOutOfOrder());
		assertTrue(new ImixSession("dyn2", "pw").getDataDictionary().isCheckFieldsOutOfOrder());
		assertNull(new ImixSession("nodict", "pw").getDataDictionary());
	}

	@Test
	public void theSessionLogHoldsMessagesAndEventsButNoHeartbeats() throws Exception
	{
		final List<String> lines = new ArrayList<String>();
		// Collects the rendered text of each event under a lock, since session threads log
		// concurrently.
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				synchronized (lines)
				{
					lines.add(event.getRenderedMessage());
				}
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger.getLogger("draroVio.Log").addAppender(appender);
		// beat has HeartBtInt=1, so heartbeats flow every second. Waiting for the server to get
		// one, and then a further second, lets heartbeats pass through the logger before the stop.
		ImixSession session = start(new ImixSession("beat", "pw"));
		assertNotNull(received(server.received, "0"));
		Thread.sleep(1000);
		session.stop();
		Logger.getLogger("draroVio.Log").removeAppender(appender);
		String all = lines.toString();
		assertTrue(all.contains("\00135=A\001"));
		// The list's toString joins entries with ", ", so [^,]* keeps the match inside the one
		// entry that starts with incoming: and holds the logon.
		assertTrue(all.matches("(?s).*incoming: 8=[^,]*\00135=A\001.*"));
		assertTrue(all.contains("\00135=5\001"));
		assertTrue(all.contains("Initiated logon request"));
		// Heartbeats (35=0) are kept out of the log, yet still reach the listener's fromAdmin.
		assertFalse(all.contains("\00135=0\001"));
		assertTrue(listener.fromAdmin.toString().contains("\00135=0\001"));
	}
}
