package ru.seltevo.common.client.table;

/**
 * Column classes that tell a table how to show a column whose values are of a plain type:
 * Date/DateTime/DateHour for java.util.Date values shown as "dd.MM.yyyy", "dd.MM.yyyy HH:mm:ss"
 * and "dd.MM.yyyy HH", Radio for Boolean values shown as radio buttons.
 */
public final class Column
{
	private Column()
	{
	}

	public static final class Date
	{
		private Date()
		{
		}
	}

	public static final class DateTime
	{
		private DateTime()
		{
		}
	}

	public static final class DateHour
	{
		private DateHour()
		{
		}
	}

	public static final class Radio
	{
		private Radio()
		{
		}
	}
}
