package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Reads the rows a DBLoadOut wrote for one source and hour from the day table
 * data_log_<mid>_yyyyMMdd. getRecord returns the ResultSet moved to the next row (null at the
 * end); the table missing means no rows.
 */
public class DBProcessIn
	extends ProcessIn
{
	protected DefaultServerSetup setup;
	protected Source source;
	protected Calendar hour;
	protected Connection con;
	protected String tableName;

	private PreparedStatement ps;
	private ResultSet rs;

	public DBProcessIn( DefaultServerSetup setup, Source source, Calendar hour, Connection con )
	{
		this.setup = setup;
		this.source = source;
		this.hour = hour;
		this.con = con;
		this.tableName = "data_log_" + source.getMid() + "_" + TimeUtils.format( hour, "yyyyMMdd" );
	}

	@Override
	public Object getRecord()
		throws SQLException
	{
		if( ps == null )
		{
			if( !ServerUtils.tableExists( con, tableName ) )
			{
				return null;
			}
			ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE source_id=? AND hh=?" );
			ps.setInt( 1, source.getId() );
			ps.setInt( 2, hour.get( Calendar.HOUR_OF_DAY ) );
			rs = ps.executeQuery();
		}
		return rs != null && rs.next() ? rs : null;
	}

	@Override
	public void finishProcess()
	{
		try
		{
			if( rs != null )
			{
				rs.close();
			}
			if( ps != null )
			{
				ps.close();
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}
	}

	public Source getSource()
	{
		return source;
	}

	public Calendar getHour()
	{
		return hour;
	}

	public String getTableName()
	{
		return tableName;
	}
}
