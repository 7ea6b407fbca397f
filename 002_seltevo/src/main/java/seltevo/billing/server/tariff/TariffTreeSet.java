package seltevo.billing.server.tariff;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Period;

/**
 * The module subtrees of a contract's tariffs (tariff plans and personal tariffs), each with the
 * period of the tariff, in the order of the tariffs' positions.
 */
public class TariffTreeSet
{
	/**
	 * A subtree and the period of the tariff it comes from; a null date is an open end.
	 */
	public static class TariffSetEntry
	{
		private final TariffModuleTree tree;
		private final Date dateFrom;
		private final Date dateTo;

		public TariffSetEntry( TariffModuleTree tree, Date dateFrom, Date dateTo )
		{
			this.tree = tree;
			this.dateFrom = dateFrom;
			this.dateTo = dateTo;
		}

		public TariffModuleTree getTree()
		{
			return tree;
		}

		public Date getDateFrom()
		{
			return dateFrom;
		}

		public Date getDateTo()
		{
			return dateTo;
		}

		/**
		 * The part of the days from start to end (both included) in the tariff's period, e.g.
		 * 0.5 for a tariff from the 16th in a month of 30 days.
		 */
		public float getPartOnPeriod( Calendar start, Calendar end )
		{
			return getPartOnPeriod( start, end, new ArrayList<Period>() );
		}

		/**
		 * The part of the days from start to end (both included) in the tariff's period and in
		 * none of the periods excluded (e.g. the periods the contract was suspended).
		 */
		public float getPartOnPeriod( Calendar start, Calendar end, List<Period> excluded )
		{
			LocalDate first = toLocalDate( start.getTime() );
			LocalDate last = toLocalDate( end.getTime() );
			long days = ChronoUnit.DAYS.between( first, last ) + 1;
			if( days <= 0 )
			{
				return 0;
			}

			int count = 0;
			for( LocalDate day = first; !day.isAfter( last ); day = day.plusDays( 1 ) )
			{
				if( inPeriod( day, dateFrom, dateTo ) && !inPeriods( day, excluded ) )
				{
					count++;
				}
			}
			return (float)count / days;
		}

		private static boolean inPeriods( LocalDate day, List<Period> periods )
		{
			for( Period period : periods )
			{
				if( inPeriod( day, period.getDateFrom(), period.getDateTo() ) )
				{
					return true;
				}
			}
			return false;
		}

		private static boolean inPeriod( LocalDate day, Date from, Date to )
		{
			return (from == null || !day.isBefore( toLocalDate( from ) )) && (to == null || !day.isAfter( toLocalDate( to ) ));
		}

		private static LocalDate toLocalDate( Date date )
		{
			return new java.sql.Date( date.getTime() ).toLocalDate();
		}
	}

	private final List<TariffSetEntry> entries = new ArrayList<TariffSetEntry>();

	public void addEntry( TariffModuleTree tree, Date dateFrom, Date dateTo )
	{
		entries.add( new TariffSetEntry( tree, dateFrom, dateTo ) );
	}

	public List<TariffSetEntry> getEntries()
	{
		return entries;
	}

	/**
	 * The subtrees of the entries, each once.
	 */
	public List<TariffModuleTree> getTreeList()
	{
		List<TariffModuleTree> result = new ArrayList<TariffModuleTree>();
		for( TariffSetEntry entry : entries )
		{
			if( !result.contains( entry.getTree() ) )
			{
				result.add( entry.getTree() );
			}
		}
		return result;
	}
}
