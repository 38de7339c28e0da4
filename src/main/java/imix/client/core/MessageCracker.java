package imix.client.core;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

/**
 * Use this class to delegate a message at runtime to one of its onMessage
 * methods depending on the message type.
 */
public class MessageCracker
		extends imix.MessageCracker
{
	/**
	 * Exposes the inherited crack under a public name; its exceptions propagate unchanged.
	 */
	public void messageCrack (Message message)
		throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue
	{
		crack (message);
	}
}
