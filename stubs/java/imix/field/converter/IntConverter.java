/*
 * Stand-in for the imix protocol library (not available here): text to int, by QuickFIX/J's
 * IntConverter.
 */
package imix.field.converter;

import imix.FieldConvertError;

public class IntConverter
{
	public static int convert(String value) throws FieldConvertError
	{
		try
		{
			return quickfix.field.converter.IntConverter.convert(value);
		}
		catch (quickfix.FieldConvertError e)
		{
			throw new FieldConvertError(e.getMessage());
		}
	}
}
