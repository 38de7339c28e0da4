/*
 * Stand-in for the imix protocol library (not available here): the Logon message, MsgType "A".
 */
package imix.imix10;

import imix.Message;
import imix.StringField;

public class Logon extends Message
{
	private static final long serialVersionUID = 1L;

	public Logon()
	{
		getHeader().setField(new StringField(35, "A"));
	}
}
