/*
 * Stand-in for the imix protocol library (not available here): Y/N to boolean, by QuickFIX/J's
 * BooleanConverter.
 */
package imix.field.converter;

import imix.FieldConvertError;

public class BooleanConverter
{
	public static boolean convert(String value) throws FieldConvertError
	{
		try
		{
			return quickfix.field.converter.BooleanConverter.convert(value);
		}
		catch (quickfix.FieldConvertError e)
		{
			throw new FieldConvertError(e.getMessage());
		}
	}
}
