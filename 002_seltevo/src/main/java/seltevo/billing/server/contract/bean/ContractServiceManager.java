package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Services allowed to contracts for periods (table contract_service, service titles from table
 * service).
 */
public class ContractServiceManager
{
	private static final String SELECT_SERVICE = "SELECT cs.id, cs.cid, cs.sid, cs.date1, cs.date2, cs.comment, s.title " +
		"FROM contract_service AS cs LEFT JOIN service AS s ON cs.sid=s.id";

	private Connection con;

	public ContractServiceManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Services of the contract that belong to module mid, by title and start date.
	 */
	public List<ContractService> getContractServiceList( int cid, int mid )
		throws SQLException
	{
		String query = SELECT_SERVICE + " WHERE cs.cid=? AND s.mid=? ORDER BY s.title, cs.date1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, mid );
			return readServices( ps.executeQuery() );
		}
	}

	/**
	 * Services of the contract among sids whose period meets date1..date2 (a null end is open).
	 */
	public List<ContractService> getContractServiceList( int cid, List<Integer> sids, Calendar date1, Calendar date2 )
		throws SQLException
	{
		List<Integer> ids = new ArrayList<Integer>();
		for( Integer sid : sids )
		{
			if( sid != null )
			{
				ids.add( sid );
			}
		}
		if( ids.isEmpty() )
		{
			return new ArrayList<ContractService>();
		}

		StringBuilder query = new StringBuilder( SELECT_SERVICE ).append( " WHERE cs.cid=? AND cs.sid IN (" )
			.append( PaymentManager.placeholders( ids.size() ) ).append( ")" );
		if( date2 != null )
		{
			query.append( " AND (cs.date1 IS NULL OR cs.date1<=?)" );
		}
		if( date1 != null )
		{
			query.append( " AND (cs.date2 IS NULL OR cs.date2>=?)" );
		}
		query.append( " ORDER BY cs.date1" );

		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			int index = 1;
			ps.setInt( index++, cid );
			for( Integer sid : ids )
			{
				ps.setInt( index++, sid );
			}
			if( date2 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
			}
			if( date1 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
			}
			return readServices( ps.executeQuery() );
		}
	}

	/**
	 * The contract service, or null when there is none with this id.
	 */
	public ContractService getContractServiceByID( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_SERVICE + " WHERE cs.id=?" ) )
		{
			ps.setInt( 1, id );
			List<ContractService> list = readServices( ps.executeQuery() );
			return list.isEmpty() ? null : list.get( 0 );
		}
	}

	/**
	 * Stores the service: id "new" adds it (it gets its new id), any other id changes that row.
	 */
	public void updateContractService( String id, ContractService service )
		throws SQLException
	{
		if( "new".equals( id ) )
		{
			String query = "INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				setFields( ps, service );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					service.setID( rs.getInt( 1 ) );
				}
			}
		}
		else
		{
			String query = "UPDATE contract_service SET cid=?, sid=?, date1=?, date2=?, comment=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				setFields( ps, service );
				ps.setInt( 6, Utils.parseInt( id ) );
				ps.executeUpdate();
			}
			service.setID( Utils.parseInt( id ) );
		}
	}

	public void deleteContractService( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_service WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	private static void setFields( PreparedStatement ps, ContractService service )
		throws SQLException
	{
		ps.setInt( 1, service.getContractID() );
		ps.setInt( 2, service.getServiceID() );
		ps.setDate( 3, TimeUtils.convertDateToSqlDate( service.getDateFrom() ) );
		ps.setDate( 4, TimeUtils.convertDateToSqlDate( service.getDateTo() ) );
		ps.setString( 5, service.getComment() != null ? service.getComment() : "" );
	}

	private static List<ContractService> readServices( ResultSet rs )
		throws SQLException
	{
		List<ContractService> result = new ArrayList<ContractService>();
		while( rs.next() )
		{
			ContractService service = new ContractService();
			service.setID( rs.getInt( 1 ) );
			service.setContractID( rs.getInt( 2 ) );
			service.setServiceID( rs.getInt( 3 ) );
			service.setDateFrom( rs.getDate( 4 ) );
			service.setDateTo( rs.getDate( 5 ) );
			service.setComment( rs.getString( 6 ) );
			service.setServiceTitle( rs.getString( 7 ) != null ? rs.getString( 7 ) : "" );
			result.add( service );
		}
		return result;
	}
}
