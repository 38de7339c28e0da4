/*
 * Stand-in for the imix protocol library (not available here): a local time as text,
 * yyyyMMdd-HH:mm:ss with or without .SSS.
 */
package imix.field.converter;

import imix.FieldConvertError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalMktTimeConverter
{
	private static final String SECONDS = "yyyyMMdd-HH:mm:ss";

	public static String convert(Date date, boolean includeMilliseconds)
	{
		return new SimpleDateFormat(includeMilliseconds ? SECONDS + ".SSS" : SECONDS).format(date);
	}

	public static Date convert(String value) throws FieldConvertError
	{
		SimpleDateFormat format = new SimpleDateFormat(value.length() > SECONDS.length() ? SECONDS + ".SSS" : SECONDS);
		format.setLenient(false);
		try
		{
			return format.parse(value);
		}
		catch (ParseException e)
		{
			throw new FieldConvertError("invalid local time <" + value + ">");
		}
	}
}
