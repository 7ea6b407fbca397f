package seltevo.billing.server.admin.resource.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Resources of one module instance, kept in table getTableName() + "_" + mid with at least the
 * columns id, category_id, date1, date2.
 */
public abstract class ResourceManager<R extends ResourceManager.Resource>
{
	private static final Logger log = Logger.getLogger( ResourceManager.class );

	protected Connection con;
	protected int mid;
	protected String tableName;

	public ResourceManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
		this.tableName = getTableName() + "_" + mid;
	}

	/**
	 * The manager of the module's resources, chosen by the module name: "phone" keeps numbers,
	 * "ipn" keeps IP addresses.
	 */
	public static ResourceManager<?> newResourceManager( String moduleName, Connection con, int mid )
		throws BGException
	{
		if( "phone".equals( moduleName ) )
		{
			return new NumberResourceManager( con, mid );
		}
		if( "ipn".equals( moduleName ) )
		{
			return new IPNResourceManager( con, mid );
		}
		throw new BGException( "Модуль " + moduleName + " не работает с ресурсами" );
	}

	/**
	 * Base name of the resource table, without the module suffix.
	 */
	protected abstract String getTableName();

	protected abstract R getResourceFromRs( ResultSet rs );

	/**
	 * Adds the resource (id 0 or less) or overwrites the row with its id.
	 */
	public abstract void updateResource( R res );

	/**
	 * Rebuilds the records of busy resources from the module's own data.
	 */
	public abstract void syncResourceUse()
		throws BGException;

	/**
	 * Fills the columns every resource table has: id, category_id, date1, date2.
	 */
	protected void loadStandartResourceFromRs( ResultSet rs, R res )
		throws SQLException
	{
		res.setId( rs.getInt( "id" ) );
		res.setCategoryId( rs.getInt( "category_id" ) );
		res.setDateFrom( rs.getDate( "date1" ) );
		res.setDateTo( rs.getDate( "date2" ) );
	}

	/**
	 * Resources with the given comma-separated ids.
	 */
	public List<R> getResourceListByIds( String ids )
	{
		List<R> result = new ArrayList<R>();
		try
		{
			List<Integer> idList = parseIdList( ids );
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id IN (" + questionMarks( idList.size() ) + ")" );
			try
			{
				setInts( ps, 1, idList );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					result.add( getResourceFromRs( rs ) );
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Sets the period of the resources with the given comma-separated ids; a null date leaves
	 * that side open.
	 */
	public void updateResourcePeriod( String ids, Calendar date1, Calendar date2 )
	{
		try
		{
			List<Integer> idList = parseIdList( ids );
			PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET date1=?, date2=? WHERE id IN (" + questionMarks( idList.size() ) + ")" );
			try
			{
				ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date1 ) );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date2 ) );
				setInts( ps, 3, idList );
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
			throw new RuntimeException( e );
		}
	}

	/**
	 * Moves the resources with the given comma-separated ids to category categoryId.
	 */
	public void changeResourceCategory( String ids, int categoryId )
		throws SQLException
	{
		List<Integer> idList = parseIdList( ids );
		PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET category_id=? WHERE id IN (" + questionMarks( idList.size() ) + ")" );
		ps.setInt( 1, categoryId );
		setInts( ps, 2, idList );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Deletes the resources with the given comma-separated ids.
	 */
	public void deleteResource( String ids )
		throws SQLException
	{
		List<Integer> idList = parseIdList( ids );
		PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id IN (" + questionMarks( idList.size() ) + ")" );
		setInts( ps, 1, idList );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * "3, 7,12" gives [3, 7, 12]; a non-numeric item throws NumberFormatException.
	 */
	protected static List<Integer> parseIdList( String ids )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String id : ids.split( "," ) )
		{
			if( id.trim().length() > 0 )
			{
				result.add( Integer.parseInt( id.trim() ) );
			}
		}
		if( result.isEmpty() )
		{
			throw new NumberFormatException( "Empty id list: " + ids );
		}
		return result;
	}

	/**
	 * count placeholders joined by commas: 3 gives "?,?,?".
	 */
	protected static String questionMarks( int count )
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < count; i++ )
		{
			if( i > 0 )
			{
				result.append( ',' );
			}
			result.append( '?' );
		}
		return result.toString();
	}

	protected static void setInts( PreparedStatement ps, int firstIndex, List<Integer> values )
		throws SQLException
	{
		int index = firstIndex;
		for( Integer value : values )
		{
			ps.setInt( index++, value );
		}
	}

	/**
	 * What every resource has: its id, category and period.
	 */
	public static class Resource
	{
		private int id;
		private int categoryId;
		private Date dateFrom;
		private Date dateTo;

		public int getId()
		{
			return id;
		}

		public void setId( int id )
		{
			this.id = id;
		}

		public int getCategoryId()
		{
			return categoryId;
		}

		public void setCategoryId( int categoryId )
		{
			this.categoryId = categoryId;
		}

		public Date getDateFrom()
		{
			return dateFrom;
		}

		public void setDateFrom( Date dateFrom )
		{
			this.dateFrom = dateFrom;
		}

		public Date getDateTo()
		{
			return dateTo;
		}

		public void setDateTo( Date dateTo )
		{
			this.dateTo = dateTo;
		}
	}
}
