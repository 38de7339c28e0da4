/*
 * Checks the sectioned settings reader: a [SESSION] value overrides the same key in [DEFAULT], a
 * line without '=' is a ConfigError when the file is read, and a value that is not a boolean fails
 * only when getBool reads it, with FieldConvertError.
 */
package draroVio;

import static org.junit.Assert.assertEquals;

import imix.ConfigError;
import imix.FieldConvertError;
import imix.SessionID;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SessionSettingsTest
{
	/**
	 * The sub id user1 picks the first [SESSION] section of the settings below.
	 */
	private static final SessionID USER1 = new SessionID("FIX.4.4", "CLIENT", "SERVER", "user1", "");

	private static SessionSettings read(String text) throws ConfigError
	{
		return new SessionSettings(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	public void aSessionValueFallsBackToDefault() throws Exception
	{
		SessionSettings settings = read("[DEFAULT]\nBeginString=FIX.4.4\nSenderCompID=CLIENT\nTargetCompID=SERVER\n"
			+ "HeartBtInt=30\n[SESSION]\nSenderSubID=user1\nHeartBtInt=10\n[SESSION]\nSenderSubID=user2\n");
		assertEquals(10, settings.getLong(USER1, "HeartBtInt"));
		// user2's section has no HeartBtInt, so the default's 30 applies.
		assertEquals(30, settings.getLong(new SessionID("FIX.4.4", "CLIENT", "SERVER", "user2", ""), "HeartBtInt"));
	}

	@Test(expected = ConfigError.class)
	public void aMalformedLineIsAConfigError() throws Exception
	{
		read("[DEFAULT]\nBeginString FIX.4.4\n");
	}

	@Test(expected = FieldConvertError.class)
	public void aMalformedBooleanIsAFieldConvertError() throws Exception
	{
		read("[SESSION]\nBeginString=FIX.4.4\nSenderCompID=CLIENT\nTargetCompID=SERVER\nSenderSubID=user1\n"
			+ "ResetOnLogon=maybe\n").getBool(USER1, "ResetOnLogon");
	}
}
