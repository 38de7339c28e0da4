package imix.client.core;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

import quickfix.DoNotSend;

/**
 * Interface for applications to implement to receive messages.
 */
public interface Listener
{
	/**
	 * Every callback may receive a null session. QfjApplication passes on the result of
	 * lookupIMIXSession, which is null on failure. This constant is the only onError type defined
	 * here.
	 */
	int CONNECTION_FAILURE = 1;

	/**
	 * Notifies when a session has logged on.
	 *
	 * @param session
	 *                the session that has successfully logged on
	 */
	void onLogon (ImixSession session);

	/**
	 * Notifies when a session has logged out.
	 *
	 * @param session
	 *                the session that has logged out
	 */
	void onLogout (ImixSession session);

	/**
	 * Callback for application messages that are being sent to a counterparty.
	 *
	 * @param message
	 *                the outgoing message
	 * @param session
	 *                the session the message will be sent on
	 */
	void toApp (Message message, ImixSession session) throws DoNotSend;

	/**
	 * Callback for administrative messages that are being received from a
	 * counterparty.
	 *
	 * @param message
	 *                the administrative message
	 * @param session
	 *                the session the message was received on
	 */
	void fromAdmin (Message message, ImixSession session)
		throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue;

	/**
	 * Callback for particular exception.
	 * 
	 * @param session
	 *                the affected session
	 * @param type
	 *                the error type, e.g. CONNECTION_FAILURE
	 */
	void onError (ImixSession session, int type);

	/**
	 * Callback for application messages that are being received from a
	 * counterparty.
	 *
	 * @param message
	 *                the application message
	 * @param session
	 *                the session the message was received on
	 */
	void fromApp (Message message, ImixSession session)
		throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
		UnsupportedMessageType;
}
