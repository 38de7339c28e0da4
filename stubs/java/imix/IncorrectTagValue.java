/*
 * Stand-in for the imix protocol library (not available here): a QuickFIX/J IncorrectTagValue.
 */
package imix;

public class IncorrectTagValue extends quickfix.IncorrectTagValue
{
	public IncorrectTagValue(int field)
	{
		super(field);
	}
}
