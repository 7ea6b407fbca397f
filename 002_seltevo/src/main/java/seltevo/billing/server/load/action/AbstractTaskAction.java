package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Base of the source manager's grid actions: parameters date (dd.MM.yyyy), hour ("08,09,10,")
 * and source (a source id or a comma list); the "...All" actions work on every source of the
 * module instance mid.
 */
public abstract class AbstractTaskAction
	extends ActionBase
{
	/**
	 * Does the action for one source.
	 */
	protected abstract void doTask( Source source, Date day, List<String> hours )
		throws SQLException, BGException;

	/**
	 * True for the actions on every source of the module.
	 */
	protected boolean isAll()
	{
		return false;
	}

	/**
	 * For the "...All" actions: whether the action applies to a source of this type.
	 */
	protected boolean acceptAll( Source source )
	{
		return true;
	}

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Calendar date = TimeUtils.parseCalendar( getParameter( "date", "" ), "dd.MM.yyyy" );
		if( date == null )
		{
			throw new BGIllegalArgumentException();
		}
		Date day = TimeUtils.convertCalendarToDate( date );

		List<String> hours = new ArrayList<String>();
		for( String hour : getParameter( "hour", "" ).split( "," ) )
		{
			if( hour.trim().length() > 0 )
			{
				hours.add( hour.trim() );
			}
		}

		SourceManager manager = new SourceManager( con );
		List<Source> sources = new ArrayList<Source>();
		if( isAll() )
		{
			for( Source source : manager.getSourceList( mid ) )
			{
				if( acceptAll( source ) )
				{
					sources.add( source );
				}
			}
		}
		else
		{
			for( String id : getParameter( "source", "" ).split( "," ) )
			{
				Source source = manager.getSource( Utils.parseInt( id.trim(), -1 ) );
				if( source == null )
				{
					throw new BGException( "Не найден источник с кодом: " + id );
				}
				sources.add( source );
			}
		}

		for( Source source : sources )
		{
			doTask( source, day, hours );
		}
	}

	/**
	 * The hours of the day as 'yyyy-MM-dd HH:00:00'.
	 */
	protected List<String> toHours( Date day, List<String> hours )
	{
		List<String> result = new ArrayList<String>();
		Calendar hour = TimeUtils.convertDateToCalendar( day );
		for( String hh : hours )
		{
			hour.set( Calendar.HOUR_OF_DAY, Integer.parseInt( hh ) );
			result.add( TimeUtils.format( hour, "yyyy'-'MM'-'dd HH':00:00'" ) );
		}
		return result;
	}
}
