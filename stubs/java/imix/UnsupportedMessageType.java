/*
 * Stand-in for the imix protocol library (not available here): a message type with no handler,
 * a QuickFIX/J UnsupportedMessageType.
 */
package imix;

public class UnsupportedMessageType extends quickfix.UnsupportedMessageType
{
}
