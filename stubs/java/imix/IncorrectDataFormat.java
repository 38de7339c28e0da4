/*
 * Stand-in for the imix protocol library (not available here): a QuickFIX/J IncorrectDataFormat.
 */
package imix;

public class IncorrectDataFormat extends quickfix.IncorrectDataFormat
{
	public IncorrectDataFormat(int field)
	{
		super(field);
	}
}
