package imix.client;

import static imix.client.TestSupport.received;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import draroVio.ThreadManager;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;

import java.util.Collections;

import org.junit.Test;

import standin.TradingServer;

public class ApplicationStopTest
{
	@Test
	public void stopLogsOutEverySessionAndEndsTheExecutor() throws Exception
	{
		int port = TestSupport.freePort();
		TradingServer server = new TradingServer(port, Collections.singletonMap("user1", "pw1"));
		server.start();
		try
		{
			ImixApplication.initialize(new TestSupport.RecordingListener(),
				TestSupport.config(port, "", "SenderSubID=user1").getPath());
			ImixSession session = new ImixSession("user1", "pw1");
			assertTrue(session.start());
			ImixApplication.stop();
			// "5" is the FIX MsgType of Logout.
			assertNotNull(received(server.received, "5"));
			assertFalse(session.isStarted());
			assertTrue(ThreadManager.executor.isShutdown());
		}
		finally
		{
			server.stop();
		}
	}
}
