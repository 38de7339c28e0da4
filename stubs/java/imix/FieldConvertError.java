/*
 * Stand-in for the imix protocol library (not available here): a field value that can't be
 * converted, a QuickFIX/J FieldConvertError.
 */
package imix;

public class FieldConvertError extends quickfix.FieldConvertError
{
	public FieldConvertError(String message)
	{
		super(message);
	}
}
