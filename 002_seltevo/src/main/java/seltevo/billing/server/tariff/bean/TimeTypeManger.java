package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Time types (table time_type).
 */
public class TimeTypeManger
{
	private Connection con;

	public TimeTypeManger( Connection con )
	{
		this.con = con;
	}

	/**
	 * All time types by title.
	 */
	public List<TimeType> getTypeList()
		throws SQLException
	{
		List<TimeType> result = new ArrayList<TimeType>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, data FROM time_type ORDER BY title, id" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readType( rs ) );
			}
		}
		return result;
	}

	/**
	 * The time type, or null when there is none with this id.
	 */
	public TimeType getType( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, data FROM time_type WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readType( rs ) : null;
		}
	}

	/**
	 * Stores title and data; a new type (id 0 or below) is added and gets its id.
	 */
	public void updateType( TimeType type )
		throws SQLException
	{
		if( type.getId() <= 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO time_type (title, data) VALUES (?, ?)", PreparedStatement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, type.getTitle() );
				ps.setString( 2, type.getData() );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					type.setId( rs.getInt( 1 ) );
				}
			}
		}
		else
		{
			try( PreparedStatement ps = con.prepareStatement( "UPDATE time_type SET title=?, data=? WHERE id=?" ) )
			{
				ps.setString( 1, type.getTitle() );
				ps.setString( 2, type.getData() );
				ps.setInt( 3, type.getId() );
				ps.executeUpdate();
			}
		}
	}

	public void deleteType( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM time_type WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	private TimeType readType( ResultSet rs )
		throws SQLException
	{
		TimeType type = new TimeType();
		type.setId( rs.getInt( "id" ) );
		type.setTitle( rs.getString( "title" ) );
		type.setData( rs.getString( "data" ) );
		return type;
	}
}
