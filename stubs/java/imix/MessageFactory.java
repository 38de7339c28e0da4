/*
 * Stand-in for the imix protocol library (not available here): makes the message object for a
 * message type.
 */
package imix;

public interface MessageFactory
{
	Message create(String beginString, String msgType);
}
