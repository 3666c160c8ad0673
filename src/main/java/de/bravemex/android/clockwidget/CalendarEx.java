package de.bravemex.android.clockwidget;

import java.util.Calendar;
import java.util.Locale;

/**
 * Calendar helpers that Calendar itself lacks.
 */
public class CalendarEx
{
	/**
	 * Returns the short name of the calendar's month in the default locale, for example "Dec".
	 */
	public static String getMonthShort( Calendar calendar )
	{
		// getDisplayName returns null when the locale has no short name for the month.
		return calendar.getDisplayName( Calendar.MONTH, Calendar.SHORT, Locale.getDefault() );
	}
}
