package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;
import seltevo.billing.server.admin.resource.bean.ResourceManager;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * IP address resources of an IPN module instance. Resources are address ranges in
 * ip_resource_&lt;mid&gt; (id, category_id, date1, date2, ip1, ip2); the ranges given to contracts'
 * module items are in ip_resource_use_&lt;mid&gt; (id, resource_id, item_id, cid, ip1, ip2, date1,
 * date2). Addresses are unsigned 32-bit values.
 */
public class IPNResourceManager
	extends ResourceManager<IPResourceRange>
{
	private static final Logger log = Logger.getLogger( IPNResourceManager.class );

	private final String useTableName;

	public IPNResourceManager( Connection con, int mid )
	{
		super( con, mid );
		useTableName = "ip_resource_use_" + mid;
	}

	@Override
	protected String getTableName()
	{
		return "ip_resource";
	}

	@Override
	protected IPResourceRange getResourceFromRs( ResultSet rs )
	{
		IPResourceRange result = new IPResourceRange();
		try
		{
			loadStandartResourceFromRs( rs, result );
			result.setIp1( rs.getLong( "ip1" ) );
			result.setIp2( rs.getLong( "ip2" ) );
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}
		return result;
	}

	@Override
	public void updateResource( IPResourceRange res )
	{
		PreparedStatement ps = null;
		try
		{
			if( res.getId() <= 0 )
			{
				ps = con.prepareStatement( "INSERT INTO " + tableName + " (date1, date2, category_id, ip1, ip2) VALUES (?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS );
			}
			else
			{
				ps = con.prepareStatement( "UPDATE " + tableName + " SET date1=?, date2=?, category_id=?, ip1=?, ip2=? WHERE id=?" );
				ps.setInt( 6, res.getId() );
			}
			ps.setDate( 1, TimeUtils.convertDateToSqlDate( res.getDateFrom() ) );
			ps.setDate( 2, TimeUtils.convertDateToSqlDate( res.getDateTo() ) );
			ps.setInt( 3, res.getCategoryId() );
			ps.setLong( 4, res.getIp1() );
			ps.setLong( 5, res.getIp2() );
			ps.executeUpdate();
			if( res.getId() <= 0 )
			{
				res.setId( ServerUtils.lastInsertId( ps ) );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			ServerUtils.closeStatement( ps );
			throw new RuntimeException( e );
		}
	}

	/**
	 * Adds the range ip1..ip2 of category categoryId, open from date.
	 */
	public void addResources( int categoryId, Calendar date, long ip1, long ip2 )
	{
		IPResourceRange res = new IPResourceRange();
		res.setCategoryId( categoryId );
		res.setDateFrom( TimeUtils.convertCalendarToDate( date ) );
		res.setIp1( ip1 );
		res.setIp2( ip2 );
		updateResource( res );
	}

	/**
	 * Throws when ip1..ip2 overlaps a resource whose period contains date or starts after it
	 * (the new range has no end date).
	 */
	public void checkResource( long ip1, long ip2, Calendar date )
		throws BaseException, SQLException
	{
		java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate( date );
		PreparedStatement ps = con.prepareStatement( "SELECT ip1, ip2 FROM " + tableName + " WHERE ip1<=? AND ip2>=?"
			+ " AND (date2 IS NULL OR date2>=?) ORDER BY ip1" );
		ps.setLong( 1, ip2 );
		ps.setLong( 2, ip1 );
		ps.setDate( 3, sqlDate );
		ResultSet rs = ps.executeQuery();
		StringBuilder ranges = new StringBuilder();
		while( rs.next() )
		{
			if( ranges.length() > 0 )
			{
				ranges.append( "; " );
			}
			ranges.append( IPUtils.convertLongIpToString( rs.getLong( 1 ) ) ).append( '-' ).append( IPUtils.convertLongIpToString( rs.getLong( 2 ) ) );
		}
		ps.close();
		if( ranges.length() > 0 )
		{
			throw new BaseException( "Диапазон пересекается с существующими ресурсами на указанную дату: " + ranges );
		}
	}

	/**
	 * Resources of the category (and its subcategories; 0 = all) whose ranges overlap the
	 * filter: in mask mode the network ip1 with prefix length ip2, otherwise ip1..ip2 where 0
	 * leaves that side open.
	 */
	public List<IPResourceRange> getResourceIterator( int categoryId, long ip1, long ip2, boolean maskMode )
		throws SQLException
	{
		long[] bounds = getBounds( ip1, ip2, maskMode );
		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder( "SELECT * FROM " ).append( tableName ).append( " WHERE 1>0" );
		addCategoryFilter( categoryId, "category_id", query, params );
		addRangeFilter( bounds, "ip1", "ip2", query, params );
		query.append( " ORDER BY ip1" );

		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		PreparedStatement ps = prepare( query, params );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			result.add( getResourceFromRs( rs ) );
		}
		ps.close();
		return result;
	}

	/**
	 * The used parts of the category's resources on date (null = any time), filtered as in
	 * getResourceIterator. Each range has the resource id, the use period and the item using it.
	 */
	public List<IPResourceRange> getBusyResourceIterator( int categoryId, Calendar date, long ip1, long ip2, boolean maskMode )
		throws SQLException
	{
		long[] bounds = getBounds( ip1, ip2, maskMode );
		StringBuilder query = new StringBuilder( "SELECT ruse.*, res.category_id FROM " ).append( useTableName ).append( " AS ruse" )
			.append( " INNER JOIN " ).append( tableName ).append( " AS res ON res.id=ruse.resource_id WHERE 1>0" );
		List<Object> params = new ArrayList<Object>();
		addDateFilter( TimeUtils.convertCalendarToSqlDate( date ), "ruse.date1", "ruse.date2", query, params );
		addCategoryFilter( categoryId, "res.category_id", query, params );
		addRangeFilter( bounds, "ruse.ip1", "ruse.ip2", query, params );
		query.append( " ORDER BY ruse.ip1" );

		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		PreparedStatement ps = prepare( query, params );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			IPResourceRange range = new IPResourceRange();
			range.setId( rs.getInt( "ruse.resource_id" ) );
			range.setCategoryId( rs.getInt( "res.category_id" ) );
			range.setDateFrom( rs.getDate( "ruse.date1" ) );
			range.setDateTo( rs.getDate( "ruse.date2" ) );
			range.setIp1( rs.getLong( "ruse.ip1" ) );
			range.setIp2( rs.getLong( "ruse.ip2" ) );
			range.setItemId( rs.getInt( "ruse.item_id" ) );
			result.add( range );
		}
		ps.close();
		return result;
	}

	/**
	 * The free parts of the category's resources on date (null = any time): each resource range
	 * with the ranges used on that date cut out, in address order.
	 */
	public List<IPResourceRange> getFreeResourceIterator( int categoryId, Calendar date )
		throws SQLException
	{
		java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate( date );

		List<Object> params = new ArrayList<Object>();
		StringBuilder query = new StringBuilder( "SELECT * FROM " ).append( tableName ).append( " WHERE 1>0" );
		addDateFilter( sqlDate, "date1", "date2", query, params );
		addCategoryFilter( categoryId, "category_id", query, params );
		query.append( " ORDER BY ip1" );
		List<IPResourceRange> resources = new ArrayList<IPResourceRange>();
		PreparedStatement ps = prepare( query, params );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			resources.add( getResourceFromRs( rs ) );
		}
		ps.close();

		// busy ranges on the date, in address order
		params = new ArrayList<Object>();
		query = new StringBuilder( "SELECT ip1, ip2 FROM " ).append( useTableName ).append( " WHERE 1>0" );
		addDateFilter( sqlDate, "date1", "date2", query, params );
		query.append( " ORDER BY ip1" );
		List<long[]> busy = new ArrayList<long[]>();
		ps = prepare( query, params );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			busy.add( new long[] { rs.getLong( 1 ), rs.getLong( 2 ) } );
		}
		ps.close();

		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		for( IPResourceRange res : resources )
		{
			long start = res.getIp1();
			for( long[] used : busy )
			{
				if( used[1] < start )
				{
					continue;
				}
				if( used[0] > res.getIp2() )
				{
					break;
				}
				if( used[0] > start )
				{
					result.add( freeRange( res, start, used[0] - 1 ) );
				}
				start = Math.max( start, used[1] + 1 );
				if( start > res.getIp2() )
				{
					break;
				}
			}
			if( start <= res.getIp2() )
			{
				result.add( freeRange( res, start, res.getIp2() ) );
			}
		}
		return result;
	}

	/**
	 * True when any of the resources with the given comma-separated ids has a use.
	 */
	public boolean wasResourceUsed( String ids )
		throws SQLException
	{
		List<Integer> idList = parseIdList( ids );
		PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + useTableName + " WHERE resource_id IN (" + questionMarks( idList.size() ) + ")" );
		setInts( ps, 1, idList );
		ResultSet rs = ps.executeQuery();
		boolean result = rs.next() && rs.getInt( 1 ) > 0;
		ps.close();
		return result;
	}

	/**
	 * True when a use of the resource starts before date1 or ends after date2 (an open use end
	 * counts as after). A null bound leaves that side open.
	 */
	public boolean checkResourceOutRange( int resourceId, Calendar date1, Calendar date2 )
		throws SQLException
	{
		java.sql.Date sqlDate1 = TimeUtils.convertCalendarToSqlDate( date1 );
		java.sql.Date sqlDate2 = TimeUtils.convertCalendarToSqlDate( date2 );
		PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + useTableName + " WHERE resource_id=? AND ("
			+ " (? IS NOT NULL AND (date1 IS NULL OR date1<?)) OR"
			+ " (? IS NOT NULL AND (date2 IS NULL OR date2>?)) )" );
		ps.setInt( 1, resourceId );
		ps.setDate( 2, sqlDate1 );
		ps.setDate( 3, sqlDate1 );
		ps.setDate( 4, sqlDate2 );
		ps.setDate( 5, sqlDate2 );
		ResultSet rs = ps.executeQuery();
		boolean result = rs.next() && rs.getInt( 1 ) > 0;
		ps.close();
		return result;
	}

	/**
	 * Uses of the resource, oldest first; itemId (0 = any) and ip1..ip2 (0 = open side) narrow
	 * them down to one item and the uses overlapping the range.
	 */
	public List<IPResourceRangeUse> getResourceUse( int resourceId, int itemId, long ip1, long ip2 )
		throws SQLException
	{
		StringBuilder query = new StringBuilder( "SELECT ruse.*, contract.title, contract.comment FROM " ).append( useTableName ).append( " AS ruse" )
			.append( " LEFT JOIN contract ON contract.id=ruse.cid WHERE ruse.resource_id=?" );
		List<Object> params = new ArrayList<Object>();
		params.add( resourceId );
		if( itemId > 0 )
		{
			query.append( " AND ruse.item_id=?" );
			params.add( itemId );
		}
		addRangeFilter( new long[] { ip1, ip2 }, "ruse.ip1", "ruse.ip2", query, params );
		query.append( " ORDER BY ruse.date1" );

		List<IPResourceRangeUse> result = new ArrayList<IPResourceRangeUse>();
		PreparedStatement ps = prepare( query, params );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			IPResourceRangeUse use = new IPResourceRangeUse();
			use.setResourceId( rs.getInt( "ruse.resource_id" ) );
			use.setItemId( rs.getInt( "ruse.item_id" ) );
			use.setContractId( rs.getInt( "ruse.cid" ) );
			use.setDateFrom( rs.getDate( "ruse.date1" ) );
			use.setDateTo( rs.getDate( "ruse.date2" ) );
			use.setIp1( rs.getLong( "ruse.ip1" ) );
			use.setIp2( rs.getLong( "ruse.ip2" ) );
			use.setContractTitle( rs.getString( "contract.title" ) );
			use.setContractComment( rs.getString( "contract.comment" ) );
			result.add( use );
		}
		ps.close();
		return result;
	}

	/**
	 * Links every use to the resource whose range holds its addresses and whose period overlaps
	 * the use's period, e.g. after resources were added or changed.
	 */
	@Override
	public void syncResourceUse()
		throws BGException
	{
		try
		{
			Statement st = con.createStatement();
			st.executeUpdate( "UPDATE " + useTableName + " AS ruse INNER JOIN " + tableName + " AS res"
				+ " ON ruse.ip1>=res.ip1 AND ruse.ip2<=res.ip2"
				+ " AND (res.date2 IS NULL OR ruse.date1 IS NULL OR ruse.date1<=res.date2)"
				+ " AND (res.date1 IS NULL OR ruse.date2 IS NULL OR ruse.date2>=res.date1)"
				+ " SET ruse.resource_id=res.id" );
			st.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private static IPResourceRange freeRange( IPResourceRange res, long ip1, long ip2 )
	{
		IPResourceRange range = new IPResourceRange();
		range.setId( res.getId() );
		range.setCategoryId( res.getCategoryId() );
		range.setDateFrom( res.getDateFrom() );
		range.setDateTo( res.getDateTo() );
		range.setIp1( ip1 );
		range.setIp2( ip2 );
		return range;
	}

	/**
	 * {low, high} of the address filter; 0 = open side.
	 */
	private static long[] getBounds( long ip1, long ip2, boolean maskMode )
	{
		if( maskMode )
		{
			IPUtils.Netv4 net = IPUtils.getNet( ip1, (short)ip2 );
			return new long[] { net.network, net.broadcast };
		}
		return new long[] { ip1, ip2 };
	}

	private PreparedStatement prepare( StringBuilder query, List<Object> params )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( query.toString() );
		for( int i = 0; i < params.size(); i++ )
		{
			ps.setObject( i + 1, params.get( i ) );
		}
		return ps;
	}

	/**
	 * Rows whose period contains date; a null date adds no filter.
	 */
	private static void addDateFilter( java.sql.Date date, String date1Column, String date2Column, StringBuilder query, List<Object> params )
	{
		if( date != null )
		{
			query.append( " AND (" ).append( date1Column ).append( " IS NULL OR " ).append( date1Column ).append( "<=?)" );
			query.append( " AND (" ).append( date2Column ).append( " IS NULL OR " ).append( date2Column ).append( ">=?)" );
			params.add( date );
			params.add( date );
		}
	}

	/**
	 * Ranges overlapping bounds {low, high}; 0 leaves that side open.
	 */
	private static void addRangeFilter( long[] bounds, String ip1Column, String ip2Column, StringBuilder query, List<Object> params )
	{
		if( bounds[0] > 0 )
		{
			query.append( " AND " ).append( ip2Column ).append( ">=?" );
			params.add( bounds[0] );
		}
		if( bounds[1] > 0 )
		{
			query.append( " AND " ).append( ip1Column ).append( "<=?" );
			params.add( bounds[1] );
		}
	}

	/**
	 * categoryId and its subcategories; 0 or an unknown category adds no filter.
	 */
	private void addCategoryFilter( int categoryId, String column, StringBuilder query, List<Object> params )
	{
		if( categoryId <= 0 )
		{
			return;
		}
		List<Integer> ids = new ArrayList<Integer>();
		collectCategories( new IPResourceCategoryManager( con, mid ).getCategoryTree(), categoryId, false, ids );
		if( !ids.isEmpty() )
		{
			query.append( " AND " ).append( column ).append( " IN (" ).append( questionMarks( ids.size() ) ).append( ')' );
			params.addAll( ids );
		}
	}

	private static void collectCategories( List<IPResourceCategory> list, int categoryId, boolean inside, List<Integer> ids )
	{
		for( IPResourceCategory category : list )
		{
			boolean match = inside || category.getId() == categoryId;
			if( match )
			{
				ids.add( category.getId() );
			}
			collectCategories( category.getSubCategories(), categoryId, match, ids );
		}
	}
}
