/*
 * Runs one client round trip. A listener prints every session callback. Main starts user1's
 * session with the password from the first argument, or a default when there is none, and sends
 * one order built field by field. It then waits up to ten seconds for the reply to arrive through
 * fromApp, and stops the session and the application. The latch is the only state main and the
 * listener share: fromApp counts it down, and main blocks on it between send and stop.
 */
package example;

import imix.FieldNotFound;
import imix.Message;
import imix.StringField;
import imix.client.core.ClientStopper;
import imix.client.core.ImixApplication;
import imix.client.core.ImixSession;
import imix.client.core.Listener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs user1 on, sends one order, prints the order the server echoes, and logs out.
 * Start the stand-in trading server first, see README.md.
 */
public final class EchoExample
{
	public static void main(String[] args) throws Exception
	{
		// A count of one means the first application message fromApp receives releases main.
		final CountDownLatch echoed = new CountDownLatch(1);
		ImixApplication.initialize(new Listener()
		{
			public void onLogon(ImixSession session)
			{
				System.out.println("onLogon: " + session);
			}

			public void onLogout(ImixSession session)
			{
				System.out.println("onLogout: " + session);
			}

			public void toApp(Message message, ImixSession session)
			{
				// '\001' separates the fields in the raw text, so replacing it with '|' makes the
				// printed message readable.
				System.out.println("toApp: " + message.toString().replace('\001', '|'));
			}

			public void fromAdmin(Message message, ImixSession session)
			{
				System.out.println("fromAdmin: " + message.toString().replace('\001', '|'));
			}

			public void onError(ImixSession session, int type)
			{
				System.out.println("onError: " + session + " type " + type);
			}

			public void fromApp(Message message, ImixSession session) throws FieldNotFound
			{
				System.out.println("fromApp: " + message.toString().replace('\001', '|'));
				// getString throws FieldNotFound when a tag is absent, so a reply lacking any of
				// these tags leaves the latch untouched and main waits out its ten seconds.
				System.out.println("echoed order " + message.getString(11) + ": " + message.getString(54)
					+ " " + message.getString(38) + " " + message.getString(55) + " at " + message.getString(44));
				echoed.countDown();
			}
		}, "cfg/client.cfg");
		Runtime.getRuntime().addShutdownHook(new ClientStopper());

		ImixSession session = new ImixSession("user1", args.length > 0 ? args[0] : "secret1");
		System.out.println("start: " + session.start());

		// Formatted in UTC with milliseconds; without setTimeZone the formatter would use the
		// JVM's local zone.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Message order = new Message();
		order.getHeader().setField(new StringField(35, "D"));
		order.setField(new StringField(11, "ORDER-1"));
		order.setField(new StringField(55, "IBM"));
		order.setField(new StringField(54, "1"));
		order.setField(new StringField(60, utc.format(new Date())));
		order.setField(new StringField(38, "100"));
		order.setField(new StringField(40, "2"));
		order.setField(new StringField(44, "10.5"));
		System.out.println("send: " + session.send(order));
		// await returns false after ten seconds without a reply, and that result is ignored, so
		// the example logs out either way.
		echoed.await(10, TimeUnit.SECONDS);

		session.stop();
		System.out.println("isStarted after stop: " + session.isStarted());
		ImixApplication.stop();
	}
}
