package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;

/**
 * Reads the reports of contract script runs from the monthly tables log_script_process_yyyyMM
 * (time, cid, title, data), kept like the global script reports in log_gscript_process_yyyyMM:
 * on the trash database when there is one, otherwise on the master.
 */
public class ContractScriptLogManager
{
	private static final Logger log = Logger.getLogger( ContractScriptLogManager.class );

	public static final String TABLE_PREFIX = "log_script_process";

	private Setup setup;

	public ContractScriptLogManager( Setup setup )
	{
		this.setup = setup;
	}

	/**
	 * Reports of the contract from start to end (days included, end null - open), oldest first.
	 * One call reads the month table of start only, as the global script log does. The page gets
	 * the total count.
	 */
	public List<ContractScriptLog> getScriptLogList( int cid, Date start, Date end, Page page )
	{
		List<ContractScriptLog> result = new ArrayList<ContractScriptLog>();
		if( start == null )
		{
			return result;
		}
		String table = ServerUtils.getMonthTableName( TABLE_PREFIX, start );

		Connection con = setup.getDBTrashOrMasterConnectionFromPool( table );
		try
		{
			if( !ServerUtils.tableExists( con, table ) )
			{
				return result;
			}

			StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS time, cid, title, data FROM " ).append( table )
				.append( " WHERE cid=? AND time>=?" );
			if( end != null )
			{
				query.append( " AND time<?" );
			}
			query.append( " ORDER BY time" );
			if( page != null )
			{
				query.append( page.getLimit() );
			}

			try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
			{
				ps.setInt( 1, cid );
				// a DATE compares as the start of its day
				ps.setDate( 2, TimeUtils.convertDateToSqlDate( start ) );
				if( end != null )
				{
					ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( end ) ) ) );
				}
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					ContractScriptLog item = new ContractScriptLog();
					item.setTime( TimeUtils.convertTimestampToDate( rs.getTimestamp( 1 ) ) );
					item.setCid( rs.getInt( 2 ) );
					item.setTitle( rs.getString( 3 ) );
					item.setData( rs.getString( 4 ) );
					result.add( item );
				}
			}
			if( page != null )
			{
				page.processFoundRows( con );
			}
		}
		catch( SQLException e )
		{
			log.error( "Script log of cid=" + cid + " not read from " + table + ": " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		return result;
	}
}
