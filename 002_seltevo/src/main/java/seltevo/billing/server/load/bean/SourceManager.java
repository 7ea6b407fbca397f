package seltevo.billing.server.load.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Reads data sources from table source.
 */
public class SourceManager
{
	private Connection con;

	public SourceManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * @return the source, null when there is no source with this id
	 */
	public Source getSource( int id )
		throws SQLException
	{
		Source result = null;
		PreparedStatement ps = con.prepareStatement( "SELECT * FROM source WHERE id=?" );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			result = getSource( rs );
		}
		rs.close();
		ps.close();
		return result;
	}

	/**
	 * Sources of the module instance, by title.
	 */
	public List<Source> getSourceList( int mid )
		throws SQLException
	{
		List<Source> result = new ArrayList<Source>();
		PreparedStatement ps = con.prepareStatement( "SELECT * FROM source WHERE mid=? ORDER BY title" );
		ps.setInt( 1, mid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			result.add( getSource( rs ) );
		}
		rs.close();
		ps.close();
		return result;
	}

	/**
	 * Adds the source (id 0 or less) or updates it.
	 * @return the source's id
	 */
	public int updateSource( Source source )
		throws SQLException
	{
		String query = source.getId() <= 0
			? "INSERT INTO source SET mid=?, title=?, source_type=?, host=?, port=?, login=?, pswd=?, path=?"
			: "UPDATE source SET mid=?, title=?, source_type=?, host=?, port=?, login=?, pswd=?, path=? WHERE id=?";
		PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
		ps.setInt( 1, source.getMid() );
		ps.setString( 2, source.getTitle() );
		ps.setInt( 3, source.getType() );
		ps.setString( 4, source.getHost() );
		ps.setInt( 5, source.getPort() );
		ps.setString( 6, source.getLogin() );
		ps.setString( 7, source.getPswd() );
		ps.setString( 8, source.getPath() );
		if( source.getId() > 0 )
		{
			ps.setInt( 9, source.getId() );
		}
		ps.executeUpdate();
		if( source.getId() <= 0 )
		{
			ResultSet rs = ps.getGeneratedKeys();
			if( rs.next() )
			{
				source.setId( rs.getInt( 1 ) );
			}
			rs.close();
		}
		ps.close();
		return source.getId();
	}

	/**
	 * Deletes the source and its queued load and process tasks.
	 */
	public void deleteSource( int id )
		throws SQLException
	{
		String[] queries = { "DELETE FROM task_load WHERE param=?", "DELETE FROM task_proccess WHERE param=?", "DELETE FROM source WHERE id=?" };
		for( String query : queries )
		{
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
	}

	/** bit of source_data.process: the hour was processed (DefaultDataProcess.markProcessed) */
	public static final int PROCESSED = 1;
	/** bit of source_data.process: the hour is labelled by a user */
	public static final int LABEL = 2;

	/**
	 * Sets or clears the user's label of the hours (each 'yyyy-MM-dd HH:00:00') of the source in
	 * the month's source_data table; a labelled hour without a row gets one.
	 */
	public void setLabel( int sourceId, String month, List<String> hours, boolean label )
		throws SQLException
	{
		String tableName = "source_data_" + month;
		if( !ServerUtils.tableExists( con, tableName ) )
		{
			if( !label )
			{
				return;
			}
			Statement st = con.createStatement();
			st.executeUpdate( "CREATE TABLE IF NOT EXISTS " + tableName
				+ " ( source_id int(10) unsigned NOT NULL default '0', dt datetime NOT NULL default '0000-00-00 00:00:00',"
				+ " size bigint(20) NOT NULL default '0', modtime bigint(20) NOT NULL default '0',"
				+ " process tinyint(4) NOT NULL default '0', KEY source_id (source_id,dt) )" );
			st.close();
		}

		PreparedStatement psUpdate = con.prepareStatement( "UPDATE " + tableName
			+ ( label ? " SET process=process | ?" : " SET process=process & ~?" ) + " WHERE source_id=? AND dt=?" );
		PreparedStatement psInsert = con.prepareStatement( "INSERT INTO " + tableName + " ( source_id, dt, process ) VALUES ( ?, ?, ? )" );
		for( String dt : hours )
		{
			psUpdate.setInt( 1, LABEL );
			psUpdate.setInt( 2, sourceId );
			psUpdate.setString( 3, dt );
			if( psUpdate.executeUpdate() == 0 && label )
			{
				psInsert.setInt( 1, sourceId );
				psInsert.setString( 2, dt );
				psInsert.setInt( 3, LABEL );
				psInsert.executeUpdate();
			}
		}
		psUpdate.close();
		psInsert.close();
	}

	/**
	 * State of the hours of a month of the source for the grid of the source manager: for each day
	 * of month (index 1..31) six masks with bit h for hour h: [0] loaded, [1] processed, [2] in the
	 * process queue, [3] in the load queue, [4] labelled, [5] loaded with zero size.
	 */
	public int[][] getMonthState( int sourceId, int year, int month )
		throws SQLException
	{
		int[][] result = new int[32][6];
		String yyyyMM = String.format( "%04d%02d", year, month );
		String from = String.format( "%04d-%02d-01 00:00:00", year, month );
		String to = month == 12 ? String.format( "%04d-01-01 00:00:00", year + 1 ) : String.format( "%04d-%02d-01 00:00:00", year, month + 1 );

		String tableName = "source_data_" + yyyyMM;
		if( ServerUtils.tableExists( con, tableName ) )
		{
			PreparedStatement ps = con.prepareStatement( "SELECT DAYOFMONTH(dt), HOUR(dt), size, modtime, process FROM " + tableName + " WHERE source_id=?" );
			ps.setInt( 1, sourceId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				int[] day = result[rs.getInt( 1 )];
				int bit = 1 << rs.getInt( 2 );
				long size = rs.getLong( 3 );
				int process = rs.getInt( 5 );
				// rows made only by processing or labels have neither size nor time
				if( size > 0 || rs.getLong( 4 ) != 0 )
				{
					day[0] |= bit;
					if( size == 0 )
					{
						day[5] |= bit;
					}
				}
				if( (process & PROCESSED) != 0 )
				{
					day[1] |= bit;
				}
				if( (process & LABEL) != 0 )
				{
					day[4] |= bit;
				}
			}
			rs.close();
			ps.close();
		}

		String[] queries = { "SELECT DAYOFMONTH(dt), HOUR(dt) FROM task_proccess WHERE param=? AND dt>=? AND dt<?",
			"SELECT DAYOFMONTH(dt), HOUR(dt) FROM task_load WHERE param=? AND dt>=? AND dt<? AND count>0" };
		for( int i = 0; i < queries.length; i++ )
		{
			PreparedStatement ps = con.prepareStatement( queries[i] );
			ps.setInt( 1, sourceId );
			ps.setString( 2, from );
			ps.setString( 3, to );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result[rs.getInt( 1 )][2 + i] |= 1 << rs.getInt( 2 );
			}
			rs.close();
			ps.close();
		}
		return result;
	}

	private Source getSource( ResultSet rs )
		throws SQLException
	{
		Source result = new Source();
		result.setId( rs.getInt( "id" ) );
		result.setMid( rs.getInt( "mid" ) );
		result.setTitle( rs.getString( "title" ) );
		result.setType( rs.getInt( "source_type" ) );
		result.setHost( rs.getString( "host" ) );
		result.setPort( rs.getInt( "port" ) );
		result.setLogin( rs.getString( "login" ) );
		result.setPswd( rs.getString( "pswd" ) );
		result.setPath( rs.getString( "path" ) );
		return result;
	}
}
