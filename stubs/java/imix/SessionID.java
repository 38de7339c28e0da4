/*
 * Stand-in for the imix protocol library (not available here): a QuickFIX/J SessionID made from
 * BeginString, SenderCompID, TargetCompID, SenderSubID, TargetSubID and a qualifier.
 */
package imix;

public class SessionID extends quickfix.SessionID
{
	private static final long serialVersionUID = 1L;

	public SessionID(String beginString, String senderCompID, String targetCompID,
		String senderSubID, String targetSubID)
	{
		this(beginString, senderCompID, targetCompID, senderSubID, targetSubID, "");
	}

	public SessionID(String beginString, String senderCompID, String targetCompID,
		String senderSubID, String targetSubID, String sessionQualifier)
	{
		super(beginString, senderCompID, senderSubID, "", targetCompID, targetSubID, "",
			sessionQualifier);
	}
}
