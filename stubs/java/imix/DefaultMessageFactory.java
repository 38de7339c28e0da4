/*
 * Stand-in for the imix protocol library (not available here): a Logon for "A", a plain Message
 * for every other type, each with its MsgType set.
 */
package imix;

import imix.imix10.Logon;

public class DefaultMessageFactory implements MessageFactory
{
	@Override
	public Message create(String beginString, String msgType)
	{
		Message message = "A".equals(msgType) ? new Logon() : new Message();
		message.getHeader().setField(new StringField(8, beginString));
		message.getHeader().setField(new StringField(35, msgType));
		return message;
	}
}
