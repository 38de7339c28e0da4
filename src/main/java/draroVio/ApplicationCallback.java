package draroVio;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.SessionID;
import imix.UnsupportedMessageType;

import quickfix.DoNotSend;
import quickfix.RejectLogon;

/**
 * SessionFactory calls onCreate only after the SessionHandler is built and its timeouts are set.
 * If construction throws a RuntimeException, onCreate is not called. Implementations reject a
 * logon by throwing RejectLogon from fromAdmin, and stop an outgoing message by throwing DoNotSend
 * from toApp.
 */
public interface ApplicationCallback
{
    /** Notifies an Application of session creation.
     * 
     * @param sessionId the session
     */
    void onCreate( SessionID sessionId );

    /** Notifies a Session that logon has occurred.
     * 
     * @param sessionId the session
     */
    void onLogon( SessionID sessionId );

    /** Notifies a Session that logoff has occurred.
     * 
     * @param sessionId the session
     */
    void onLogout( SessionID sessionId );

    /** Notifies a message has been sent.
     * 
     * @param message the message
     * @param sessionId the session of the message sent
     */
    void toAdmin( Message message, SessionID sessionId );

    /** Notifies an application of an administration message receipt.
     * 
     * @param message the message
     * @param sessionId the session the message came from
     * @throws FieldNotFound
     * @throws IncorrectDataFormat
     * @throws IncorrectTagValue
     * @throws RejectLogon
     */
	void fromAdmin( Message message, SessionID sessionId )
			throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue
			, RejectLogon;

    /** Notifies an application of an application message send.
     * 
     * @param message the message
     * @param sessionId the session the message is associated with
     * @throws DoNotSend
     */
    void toApp( Message message, SessionID sessionId ) throws DoNotSend;

    /** Notifies an application of an application message receipt.
     * 
     * @param message the message
     * @param sessionId the session the message came from
     * @throws FieldNotFound
     * @throws IncorrectDataFormat
     * @throws IncorrectTagValue
     * @throws UnsupportedMessageType
     */
    void fromApp( Message message, SessionID sessionId ) 
        throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue
        , UnsupportedMessageType;
}
