/*
 * Helpers shared by the client tests. freePort and config prepare a server port and a config file.
 * next and received read the queues that the server and the listener fill, with a 10 s limit.
 * field reads one tag out of FIX wire text, and order builds a fixed new order. RecordingListener
 * turns each callback into an entry on a blocking queue that tests poll.
 */
package imix.client;

import imix.Message;
import imix.StringField;
import imix.client.core.ImixSession;
import imix.client.core.Listener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the client tests share: a free port, a config written for the stand-in trading server, and
 * a listener that records every callback.
 */
public final class TestSupport
{
	public static int freePort() throws IOException
	{
		// Binding to port 0 lets the system pick a free port; the socket closes on return so the
		// server can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * A config for the server at port: CLIENT to SERVER with FIX.4.4, no reconnection, a file
	 * store in a new folder; the given lines follow [DEFAULT]'s, then the sections.
	 */
	public static File config(int port, String defaults, String... sections) throws IOException
	{
		// Each call makes its own temporary folder, so every config gets a separate file store.
		File dir = Files.createTempDirectory("imix").toFile();
		// defaults are appended right after the fixed [DEFAULT] lines, so multi-line defaults need
		// their own line breaks. For example, config(9000, "", "SenderSubID=a") ends with a blank
		// line, then "[SESSION]\nSenderSubID=a\n".
		StringBuilder text = new StringBuilder("[DEFAULT]\nConnectionType=initiator\nBeginString=FIX.4.4\n"
			+ "SenderCompID=CLIENT\nTargetCompID=SERVER\nHeartBtInt=30\nAutoConnect=N\n"
			+ "SocketConnectHost=127.0.0.1\nSocketConnectPort=" + port + "\nFileStorePath="
			+ new File(dir, "store").getPath() + "\nSLF4JLogPropertiesFilePath=cfg/log4j.properties\n" + defaults);
		for (String section : sections)
		{
			text.append("\n[SESSION]\n").append(section).append("\n");
		}
		return write(new File(dir, "client.cfg"), text.toString());
	}

	public static File write(File file, String text) throws IOException
	{
		// FileWriter replaces any earlier content, which callers use to rewrite a config in place.
		try (FileWriter out = new FileWriter(file))
		{
			out.write(text);
		}
		return file;
	}

	public static <T> T next(BlockingQueue<T> queue) throws InterruptedException
	{
		// Waits at most 10 s and returns null on timeout, so callers see null as nothing arrived.
		return queue.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * The field tag of a message's wire text, or null.
	 */
	public static String field(String text, int tag)
	{
		// Splits on the SOH separator. The prefix includes "=", so field(text, 5) skips "58=..."
		// and matches only a field whose tag is exactly 5.
		for (String f : text.split("\001"))
		{
			if (f.startsWith(tag + "="))
			{
				return f.substring(f.indexOf('=') + 1);
			}
		}
		return null;
	}

	/**
	 * Waits for the next text that the server received with this MsgType.
	 */
	public static String received(BlockingQueue<String> texts, String msgType) throws InterruptedException
	{
		String text;
		// Each text read is removed from the queue, so skipped messages of other types are lost to
		// later readers. Returns null once 10 s pass with no new text.
		while ((text = next(texts)) != null)
		{
			if (msgType.equals(field(text, 35)))
			{
				return text;
			}
		}
		return null;
	}

	public static class RecordingListener implements Listener
	{
		public final BlockingQueue<ImixSession> logons = new LinkedBlockingQueue<ImixSession>();
		public final BlockingQueue<ImixSession> logouts = new LinkedBlockingQueue<ImixSession>();
		public final BlockingQueue<ImixSession> errors = new LinkedBlockingQueue<ImixSession>();
		public final BlockingQueue<Message> toApp = new LinkedBlockingQueue<Message>();
		public final BlockingQueue<Message> fromApp = new LinkedBlockingQueue<Message>();
		public final BlockingQueue<Message> fromAdmin = new LinkedBlockingQueue<Message>();

		public void onLogon(ImixSession session)
		{
			// Null sessions are dropped, so logons and logouts hold only real sessions; errors
			// likewise keep only CONNECTION_FAILURE reports.
			if (session != null)
				logons.add(session);
		}

		public void onLogout(ImixSession session)
		{
			if (session != null)
				logouts.add(session);
		}

		public void toApp(Message message, ImixSession session)
		{
			toApp.add(message);
		}

		public void fromAdmin(Message message, ImixSession session)
		{
			fromAdmin.add(message);
		}

		public void onError(ImixSession session, int type)
		{
			if (type == CONNECTION_FAILURE && session != null)
			{
				errors.add(session);
			}
		}

		public void fromApp(Message message, ImixSession session)
		{
			fromApp.add(message);
		}
	}

	public static Message order(String id)
	{
		Message order = new Message();
		// MsgType D (new order single) goes in the header. The body carries ClOrdID (11) set to
		// id, which tests use to recognise the echo.
		order.getHeader().setField(new StringField(35, "D"));
		order.setField(new StringField(11, id));
		order.setField(new StringField(55, "IBM"));
		order.setField(new StringField(54, "1"));
		// A fixed TransactTime keeps the order text the same on every call.
		order.setField(new StringField(60, "20260101-10:00:00.000"));
		order.setField(new StringField(38, "100"));
		order.setField(new StringField(40, "1"));
		return order;
	}
}
