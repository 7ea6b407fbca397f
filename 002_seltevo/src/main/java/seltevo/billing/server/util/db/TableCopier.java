package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Copies table rows inside the database. Table names and conditions are SQL text given by the
 * code (never by a user); the values are bound as parameters.
 */
public class TableCopier
{
	private Connection con;

	public TableCopier( Connection con )
	{
		this.con = con;
	}

	/**
	 * Inserts a copy of every row of table matching where. Columns named in values get the given
	 * value instead of the old one; the auto-increment column (if any) gets a new value.
	 * Returns the new id of the last copied row, or 0 when nothing was copied or the table has no
	 * auto-increment column.
	 */
	public int copyRecord( String table, String where, Map<String, ColumnValue> values )
		throws SQLException
	{
		List<String> columns = new ArrayList<String>();
		List<Boolean> autoIncrement = new ArrayList<Boolean>();
		List<Object[]> rows = new ArrayList<Object[]>();

		try( Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " WHERE " + where );
			ResultSetMetaData md = rs.getMetaData();
			for( int i = 1; i <= md.getColumnCount(); i++ )
			{
				columns.add( md.getColumnName( i ) );
				autoIncrement.add( md.isAutoIncrement( i ) );
			}
			while( rs.next() )
			{
				Object[] row = new Object[columns.size()];
				for( int i = 0; i < row.length; i++ )
				{
					row[i] = rs.getObject( i + 1 );
				}
				rows.add( row );
			}
		}

		int newId = 0;
		for( Object[] row : rows )
		{
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			boolean hasAutoId = false;

			for( int i = 0; i < columns.size(); i++ )
			{
				String column = columns.get( i );
				ColumnValue value = findValue( values, column );
				if( value == null && autoIncrement.get( i ) )
				{
					hasAutoId = true;
					continue;
				}

				if( names.length() > 0 )
				{
					names.append( ", " );
					marks.append( ", " );
				}
				names.append( '`' ).append( column ).append( '`' );

				if( value == null )
				{
					marks.append( '?' );
					params.add( row[i] );
				}
				else if( value.isQuoted() )
				{
					marks.append( '?' );
					params.add( value.getValue() );
				}
				else
				{
					marks.append( value.getValue() );
				}
			}

			String query = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				for( int i = 0; i < params.size(); i++ )
				{
					setParam( ps, i + 1, params.get( i ) );
				}
				ps.executeUpdate();
				if( hasAutoId )
				{
					ResultSet keys = ps.getGeneratedKeys();
					if( keys.next() )
					{
						newId = keys.getInt( 1 );
					}
				}
			}
		}
		return newId;
	}

	/**
	 * Sets column to value in the rows of table matching where.
	 */
	public void updateColumn( String table, String column, String value, String where )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET `" + column + "`=? WHERE " + where ) )
		{
			ps.setString( 1, value );
			ps.executeUpdate();
		}
	}

	private static ColumnValue findValue( Map<String, ColumnValue> values, String column )
	{
		if( values == null )
		{
			return null;
		}
		for( Map.Entry<String, ColumnValue> entry : values.entrySet() )
		{
			if( entry.getKey().equalsIgnoreCase( column ) )
			{
				return entry.getValue();
			}
		}
		return null;
	}

	private static void setParam( PreparedStatement ps, int index, Object value )
		throws SQLException
	{
		if( value == null )
		{
			ps.setNull( index, Types.VARCHAR );
		}
		else if( value instanceof Calendar )
		{
			ps.setDate( index, new java.sql.Date( ((Calendar)value).getTimeInMillis() ) );
		}
		else if( value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp) )
		{
			ps.setDate( index, new java.sql.Date( ((Date)value).getTime() ) );
		}
		else
		{
			ps.setObject( index, value );
		}
	}
}
