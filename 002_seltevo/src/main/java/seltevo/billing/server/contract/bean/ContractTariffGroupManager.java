package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Tariff groups bound to contracts (table contract_tariff_group; tgid - the tariff group).
 */
public class ContractTariffGroupManager
{
	private static final String SELECT_GROUP = "SELECT id, cid, tgid, date1, date2, comment FROM contract_tariff_group";

	private Connection con;

	public ContractTariffGroupManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Tariff groups of the contract, by start date.
	 */
	public List<ContractTariffGroup> getContractTariffGroupList( int cid )
		throws BGException
	{
		List<ContractTariffGroup> result = new ArrayList<ContractTariffGroup>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_GROUP + " WHERE cid=? ORDER BY date1, id" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readGroup( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Ids of the tariff groups the contract has on date.
	 */
	public List<Integer> getContractTariffGroupIds( int cid, Date date )
		throws BGException
	{
		List<Integer> result = new ArrayList<Integer>();
		String query = "SELECT DISTINCT tgid FROM contract_tariff_group WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date day = TimeUtils.convertDateToSqlDate( date );
			ps.setInt( 1, cid );
			ps.setDate( 2, day );
			ps.setDate( 3, day );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * True when the tariff group is bound to the contract for any period.
	 */
	public boolean isExistsContractTariffGroup( int cid, int tariffGroupId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM contract_tariff_group WHERE cid=? AND tgid=? LIMIT 1" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, tariffGroupId );
			return ps.executeQuery().next();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * The binding, or null when there is none with this id.
	 */
	public ContractTariffGroup getContractTariffGroupByID( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_GROUP + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readGroup( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Stores the binding: id "new" adds it (it gets its new id), any other id changes that row.
	 */
	public void updateContractTariffGroup( String id, ContractTariffGroup group )
		throws BGException
	{
		try
		{
			if( "new".equals( id ) )
			{
				String query = "INSERT INTO contract_tariff_group (cid, tgid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					setFields( ps, group );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						group.setID( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE contract_tariff_group SET cid=?, tgid=?, date1=?, date2=?, comment=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setFields( ps, group );
					ps.setInt( 6, Utils.parseInt( id ) );
					ps.executeUpdate();
				}
				group.setID( Utils.parseInt( id ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteContractTariffGroup( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tariff_group WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private static void setFields( PreparedStatement ps, ContractTariffGroup group )
		throws SQLException
	{
		ps.setInt( 1, group.getContractID() );
		ps.setInt( 2, group.getTariffGroupID() );
		ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( group.getDate1() ) );
		ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( group.getDate2() ) );
		ps.setString( 5, group.getComment() != null ? group.getComment() : "" );
	}

	private static ContractTariffGroup readGroup( ResultSet rs )
		throws SQLException
	{
		ContractTariffGroup group = new ContractTariffGroup();
		group.setID( rs.getInt( 1 ) );
		group.setContractID( rs.getInt( 2 ) );
		group.setTariffGroupID( rs.getInt( 3 ) );
		group.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( 4 ) ) );
		group.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( 5 ) ) );
		group.setComment( rs.getString( 6 ) );
		return group;
	}
}
