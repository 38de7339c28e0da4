/*
 * Checks that messageCrack hands a message to the onMessage overload for its message class, here
 * the Logon made for FIX.4.4 type A. A type D message with no overload throws
 * UnsupportedMessageType.
 */
package imix.client.core;

import static org.junit.Assert.assertSame;

import imix.DefaultMessageFactory;
import imix.Message;
import imix.UnsupportedMessageType;
import imix.imix10.Logon;

import org.junit.Test;

public class MessageCrackerTest
{
	static final class LogonCracker extends MessageCracker
	{
		Logon cracked;

		public void onMessage(Logon logon)
		{
			cracked = logon;
		}
	}

	@Test
	public void crackCallsTheOnMessageOfTheMessageClass() throws Exception
	{
		LogonCracker cracker = new LogonCracker();
		Message logon = new DefaultMessageFactory().create("FIX.4.4", "A");
		cracker.messageCrack(logon);
		assertSame(logon, cracker.cracked);
	}

	@Test(expected = UnsupportedMessageType.class)
	public void aMessageWithoutOnMessageIsUnsupported() throws Exception
	{
		new LogonCracker().messageCrack(new DefaultMessageFactory().create("FIX.4.4", "D"));
	}
}
