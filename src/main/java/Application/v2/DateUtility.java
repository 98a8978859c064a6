/*
 * Wraps a GregorianCalendar with two date formatters bound to the calendar itself. It gives Polish
 * "dd.MM.yyyy" text, English text with an ordinal suffix, zero-padded date parts and a date-only
 * comparison.
 */
package Application.v2;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtility extends GregorianCalendar
{
	private SimpleDateFormat formaterPolish;
	private SimpleDateFormat formaterEnglish;
	
	
	public DateUtility()
	{
		initialiseFormaters();
	}
	
	/**
	 * Takes a month from 1 to 12 and passes the month minus one, since GregorianCalendar counts
	 * months from 0.
	 */
	public DateUtility(int y, int m, int d)
	{
		super(y, m-1, d);
		initialiseFormaters();
	}
	
	public String getPolishDateFormat()
	{
		return formaterPolish.format(this.getTime());
	}
	
	/**
	 * The English pattern writes "$" literally after the day, and the suffix then replaces it: day
	 * 22 gives 22 % 10 = 2 and "nd", while day 3 gives "rd".
	 */
	public String getEnglishDateFormat()
	{
		String formatedDate = formaterEnglish.format(this.getTime());
		int day = this.get(GregorianCalendar.DAY_OF_MONTH);

		/* 11th, 12th and 13th always take "th" */
		if (day > 10 && day < 14)
			day = 0;
		
		String sufix;

		if (day % 10 == 1)
			sufix = "st";
		else if (day % 10 == 2)
			sufix = "nd";
		else if (day % 10 == 3)
			sufix = "rd";
		else
			sufix = "th";
		
		return formatedDate.replace("$", sufix);
	}
	
	public String getYear()
	{
		return String.valueOf(this.get(GregorianCalendar.YEAR));
	}
	
	public String getMonth()
	{
		// The calendar counts months from 0; the text counts them from 1, so March is "03".
		String monthText = String.valueOf(this.get(GregorianCalendar.MONTH) + 1);
		
		if (monthText.length() == 1)
			monthText = "0"+monthText;
		
		return monthText;
	}
	
	public String getDay()
	{
		String dayText = String.valueOf(this.get(GregorianCalendar.DATE));
		
		if (dayText.length() == 1)
			dayText = "0"+dayText;
		
		return dayText;
	}

	
	
	/**
	 * Compares year, month and day only, ignoring time of day, and returns true for the same date,
	 * so it means "on or after". It overloads Calendar.after(Object) rather than replacing it.
	 */
	public boolean after(DateUtility when)
	{
		if (this.get(GregorianCalendar.YEAR) > when.get(GregorianCalendar.YEAR))
			return true;
		else if (this.get(GregorianCalendar.YEAR) < when.get(GregorianCalendar.YEAR))
			return false;
		
		if (this.get(GregorianCalendar.MONTH) > when.get(GregorianCalendar.MONTH))
			return true;
		else if (this.get(GregorianCalendar.MONTH) < when.get(GregorianCalendar.MONTH))
			return false;
		
		if (this.get(GregorianCalendar.DATE) > when.get(GregorianCalendar.DATE))
			return true;
		else if (this.get(GregorianCalendar.DATE) < when.get(GregorianCalendar.DATE))
			return false;
		
		return true;
	}
	
	private void initialiseFormaters()
	{
		formaterPolish = new SimpleDateFormat("dd.MM.yyyy");
		formaterEnglish = new SimpleDateFormat("MMMM dd$, yyyy", new Locale("en"));
		formaterPolish.setCalendar(this);
		formaterEnglish.setCalendar(this);
	}
}
