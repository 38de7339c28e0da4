/*
 * Stand-in for the imix protocol library (not available here): the current time as a local
 * calendar, taken from QuickFIX/J's SystemTime.
 */
package imix;

import java.util.Calendar;
import java.util.Date;

public class SystemTime
{
	public static Date getDate()
	{
		return quickfix.SystemTime.getDate();
	}

	public static Calendar getLocalCalendar()
	{
		return getLocalCalendar(getDate());
	}

	public static Calendar getLocalCalendar(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
