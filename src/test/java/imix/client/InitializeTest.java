/*
 * Checks the errors initialize passes to its caller and the rules it applies to each session
 * section. A missing file, a null listener or a log properties path that does not exist each give
 * ConfigError. Sections lacking SenderSubID, ConnectionType=initiator or a positive HeartBtInt are
 * refused. AutoConnect sets each handler's reconnect fields.
 */
package imix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import draroVio.SessionHandler;
import imix.ConfigError;
import imix.SessionID;
import imix.client.core.ImixApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The errors that initialize passes to its caller, and the SessionFactory rules it applies to
 * each section.
 */
public class InitializeTest
{
	private static void initialize(String sections) throws Exception
	{
		// Each call writes a new temp file with the same [DEFAULT] section plus the given
		// sections.
		File file = TestSupport.write(Files.createTempFile("imix", ".cfg").toFile(), "[DEFAULT]\nBeginString=FIX.4.4\n"
			+ "SenderCompID=CLIENT\nTargetCompID=SERVER\nSLF4JLogPropertiesFilePath=cfg/log4j.properties\n" + sections);
		ImixApplication.initialize(new TestSupport.RecordingListener(), file.getPath());
	}

	private static void initializeFails(String sessionLines) throws Exception
	{
		try
		{
			initialize("[SESSION]\n" + sessionLines);
			fail(sessionLines);
		}
		catch (ConfigError expected)
		{
		}
	}

	@Test
	public void errorsReachTheCaller() throws Exception
	{
		try
		{
			ImixApplication.initialize(new TestSupport.RecordingListener(), "no/such/client.cfg");
			fail();
		}
		catch (ConfigError expected)
		{
		}
		try
		{
			ImixApplication.initialize(null, TestSupport.config(1, "", "SenderSubID=user1").getPath());
			fail();
		}
		catch (ConfigError expected)
		{
		}
		File noLog = TestSupport.config(1, "", "SenderSubID=user1");
		// Swaps the log properties path for one that does not exist.
		TestSupport.write(noLog, new String(Files.readAllBytes(noLog.toPath())).replace("cfg/log4j", "no/log4j"));
		try
		{
			ImixApplication.initialize(new TestSupport.RecordingListener(), noLog.getPath());
			fail();
		}
		catch (ConfigError expected)
		{
		}
		// Refused in turn: no ConnectionType, ConnectionType=client, acceptor with a qualifier, no
		// SenderSubID, and HeartBtInt=0.
		initializeFails("SenderSubID=user1\nHeartBtInt=30\n");
		initializeFails("SenderSubID=user1\nHeartBtInt=30\nConnectionType=client\n");
		initializeFails("SenderSubID=user1\nConnectionType=acceptor\nSessionQualifier=q\n");
		initializeFails("ConnectionType=initiator\nHeartBtInt=30\n");
		initializeFails("SenderSubID=user1\nConnectionType=initiator\nHeartBtInt=0\n");

		String initiator = "ConnectionType=initiator\nHeartBtInt=30\n";
		initialize("[SESSION]\nSenderSubID=yes\nAutoConnect=Y\n" + initiator + "[SESSION]\nSenderSubID=no\nAutoConnect=N\n"
			+ initiator + "[SESSION]\nSenderSubID=seven\nAutoConnect=7\n" + initiator + "[SESSION]\nSenderSubID=absent\n" + initiator);
		// AutoConnect=Y gives an interval of 5, N turns reconnection off, 7 sets the interval to
		// 7, and no AutoConnect keeps reconnection on with 5.
		assertEquals(5, handler("yes").reconnectInterval);
		assertFalse(handler("no").reconnectEnabled);
		assertEquals(7, handler("seven").reconnectInterval);
		assertTrue(handler("absent").reconnectEnabled);
		assertEquals(5, handler("absent").reconnectInterval);
	}

	private static SessionHandler handler(String user)
	{
		return SessionHandler.lookupSession(new SessionID("FIX.4.4", "CLIENT", "SERVER", user, ""));
	}
}
