/*
 * Stand-in for the imix protocol library (not available here): a field missing from a message,
 * a QuickFIX/J FieldNotFound.
 */
package imix;

public class FieldNotFound extends quickfix.FieldNotFound
{
	public FieldNotFound(int field)
	{
		super(field);
	}
}
