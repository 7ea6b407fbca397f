package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Uses of one module instance's resources by contracts, kept in table getTableName() + "_" + mid
 * with at least the columns resource_id, cid, date1, date2.
 */
public abstract class ResourceUseManager<U extends ResourceUseManager.ResourceUse>
{
	private static final Logger log = Logger.getLogger( ResourceUseManager.class );

	protected Connection con;
	protected int mid;
	protected String tableName;

	public ResourceUseManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
		this.tableName = getTableName() + "_" + mid;
	}

	/**
	 * Base name of the use table, without the module suffix.
	 */
	protected abstract String getTableName();

	/**
	 * A use from a row of getResourceUse's query: the use table is aliased ruse and joined with
	 * contract.
	 */
	protected abstract U getResourceUseFromRs( ResultSet rs );

	protected abstract void insertResourceUseList( int resourceId, List<U> resourceUseList )
		throws Exception;

	/**
	 * Ends every use of contract cid on date.
	 */
	public abstract void closeResourceUse( int cid, Date date );

	/**
	 * Fills the columns every use has, and the title and comment of the contract.
	 */
	protected void loadStandartResourceUseFromRs( U use, ResultSet rs )
		throws SQLException
	{
		use.setResourceId( rs.getInt( "ruse.resource_id" ) );
		use.setContractId( rs.getInt( "ruse.cid" ) );
		use.setDateFrom( rs.getDate( "ruse.date1" ) );
		use.setDateTo( rs.getDate( "ruse.date2" ) );
		use.setContractTitle( rs.getString( "contract.title" ) );
		use.setContractComment( rs.getString( "contract.comment" ) );
	}

	/**
	 * The uses of one resource, oldest first.
	 */
	public List<U> getResourceUse( int resourceId )
		throws SQLException
	{
		List<U> result = new ArrayList<U>();
		PreparedStatement ps = con.prepareStatement( "SELECT ruse.*, contract.title, contract.comment FROM " + tableName + " AS ruse"
			+ " LEFT JOIN contract ON contract.id=ruse.cid WHERE ruse.resource_id=? ORDER BY ruse.date1" );
		try
		{
			ps.setInt( 1, resourceId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getResourceUseFromRs( rs ) );
			}
		}
		finally
		{
			ps.close();
		}
		return result;
	}

	/**
	 * Replaces all uses of a resource with the given list.
	 */
	public void updateResourceUse( int resourceId, List<U> resourceUseList )
		throws Exception
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE resource_id=?" );
		ps.setInt( 1, resourceId );
		ps.executeUpdate();
		ps.close();
		insertResourceUseList( resourceId, resourceUseList );
	}

	/**
	 * True when any of the resources with the given comma-separated ids has a use. Errors are
	 * logged and count as used, so nothing is deleted on doubt.
	 */
	public boolean wasResourceUsed( String ids )
	{
		boolean result = true;
		try
		{
			List<Integer> idList = ResourceManager.parseIdList( ids );
			PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tableName + " WHERE resource_id IN ("
				+ ResourceManager.questionMarks( idList.size() ) + ")" );
			try
			{
				ResourceManager.setInts( ps, 1, idList );
				ResultSet rs = ps.executeQuery();
				result = rs.next() && rs.getInt( 1 ) > 0;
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
	 * What every use has: the resource, the contract and the period.
	 */
	public static class ResourceUse
	{
		private int resourceId;
		private int contractId;
		private String contractTitle;
		private String contractComment;
		private Date dateFrom;
		private Date dateTo;

		public int getResourceId()
		{
			return resourceId;
		}

		public void setResourceId( int resourceId )
		{
			this.resourceId = resourceId;
		}

		public int getContractId()
		{
			return contractId;
		}

		public void setContractId( int contractId )
		{
			this.contractId = contractId;
		}

		public String getContractTitle()
		{
			return contractTitle;
		}

		public void setContractTitle( String contractTitle )
		{
			this.contractTitle = contractTitle;
		}

		public String getContractComment()
		{
			return contractComment;
		}

		public void setContractComment( String contractComment )
		{
			this.contractComment = contractComment;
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
