/*
 * Orders date-prefixed strings newest first by parsing their first ten characters as yyyy-MM-dd. A
 * later day sorts before an earlier one, and equal days compare as 0.
 */
package draroVio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public final class DateStringComparator implements Comparator {

	private final static int compare(String o1, String o2)
	{
		final SimpleDateFormat dateformat = new SimpleDateFormat(
			"yyyy-MM-dd");
		Date d1, d2;
		try
		{
			d1 = dateformat.parse(o1.substring(0, 10));
			d2 = dateformat.parse(o2.substring(0, 10));
		} catch (ParseException pe)
		{
			// An unparseable prefix becomes IllegalArgumentException; strings shorter than ten
			// characters fail earlier, in substring.
			throw new IllegalArgumentException("Wrong foramt:\to1="
				+ o1 + "\to2=" + o2);
		}

		if (d1.before(d2))
		{
			return 1;
		} else if (d1.after(d2))
		{
			return -1;
		} else
		{
			return 0;
		}
	}

	@Override
	public final int compare(Object o1, Object o2)
	{
		return compare((String) o1, (String) o2);
	}
}
