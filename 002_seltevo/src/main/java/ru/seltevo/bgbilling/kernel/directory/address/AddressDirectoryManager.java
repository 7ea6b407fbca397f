package ru.seltevo.bgbilling.kernel.directory.address;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import ru.seltevo.common.model.IdTitle;

/**
 * Reads the address directory: houses, streets, cities, areas and quarters by id. Each getter
 * returns null when there is no record with that id.
 */
public class AddressDirectoryManager
{
	private static final Logger logger = Logger.getLogger( AddressDirectoryManager.class );

	private final Connection con;

	public AddressDirectoryManager( Connection con )
	{
		this.con = con;
	}

	public AddressHouse getAddressHouse( int id )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, areaid, quarterid, streetid, house, frac, box_index FROM address_house WHERE id=?" ) )
			{
				ps.setInt( 1, id );
				try( ResultSet rs = ps.executeQuery() )
				{
					AddressHouse result = null;
					if( rs.next() )
					{
						result = new AddressHouse();
						result.setId( rs.getInt( "id" ) );
						result.setAreaId( rs.getInt( "areaid" ) );
						result.setQuarterId( rs.getInt( "quarterid" ) );
						result.setStreetId( rs.getInt( "streetid" ) );
						result.setHouse( rs.getInt( "house" ) );
						result.setFrac( rs.getString( "frac" ) );
						result.setPostIndex( rs.getString( "box_index" ) );
					}
					return result;
				}
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	public AddressStreet getAddressStreet( int id )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, cityid FROM address_street WHERE id=?" ) )
			{
				ps.setInt( 1, id );
				ResultSet rs = ps.executeQuery();
				AddressStreet result = null;
				if( rs.next() )
				{
					result = setIdTitle( new AddressStreet(), rs );
					result.setCityId( rs.getInt( "cityid" ) );
				}
				return result;
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	public AddressCity getAddressCity( int id )
		throws BGException
	{
		return getIdTitle( "address_city", new AddressCity(), id );
	}

	public AddressArea getAddressArea( int id )
		throws BGException
	{
		return getIdTitle( "address_area", new AddressArea(), id );
	}

	public AddressQuarter getAddressQuarter( int id )
		throws BGException
	{
		return getIdTitle( "address_quarter", new AddressQuarter(), id );
	}

	/**
	 * Fills item with the id and title of the table's record, or gives null when there is none.
	 */
	private <T extends IdTitle> T getIdTitle( String table, T item, int id )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + table + " WHERE id=?" ) )
			{
				ps.setInt( 1, id );
				ResultSet rs = ps.executeQuery();
				return rs.next() ? setIdTitle( item, rs ) : null;
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	private static <T extends IdTitle> T setIdTitle( T item, ResultSet rs )
		throws SQLException
	{
		item.setId( rs.getInt( "id" ) );
		item.setTitle( rs.getString( "title" ) );
		return item;
	}

	private static BGException processException( SQLException e )
	{
		logger.error( e.getMessage(), e );
		return new BGException( e );
	}
}
