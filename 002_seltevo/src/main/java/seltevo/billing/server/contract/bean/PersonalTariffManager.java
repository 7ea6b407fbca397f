package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Personal tariffs of contracts (table contract_tree_link): a tariff tree of the contract's own
 * with a title, a period and a position.
 */
public class PersonalTariffManager
{
	private static final String SELECT_TARIFF = "SELECT id, cid, tree_id, title, date1, date2, pos FROM contract_tree_link";

	private Connection con;

	public PersonalTariffManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Personal tariffs of the contract, by position and start date.
	 */
	public List<PersonalTariff> getPersonalTariffList( int cid )
		throws SQLException
	{
		return getPersonalTariffList( cid, null );
	}

	/**
	 * Personal tariffs of the contract in force on date (all of them when date is null).
	 */
	public List<PersonalTariff> getPersonalTariffList( int cid, Date date )
		throws SQLException
	{
		List<PersonalTariff> result = new ArrayList<PersonalTariff>();
		String query = SELECT_TARIFF + " WHERE cid=?" +
			(date != null ? " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" : "") +
			" ORDER BY pos, date1, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			if( date != null )
			{
				java.sql.Date day = TimeUtils.convertDateToSqlDate( date );
				ps.setDate( 2, day );
				ps.setDate( 3, day );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readTariff( rs ) );
			}
		}
		return result;
	}

	/**
	 * The personal tariff, or null when there is none with this id.
	 */
	public PersonalTariff getPersonalTariff( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_TARIFF + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readTariff( rs ) : null;
		}
	}

	/**
	 * Stores title, period and position. A new tariff (id 0 or below) gets a new empty tariff
	 * tree and its new id; an existing one keeps its tree.
	 */
	public void updatePersonalTariff( PersonalTariff tariff )
		throws SQLException
	{
		if( tariff.getId() <= 0 )
		{
			// a new empty tree, made as the tariff plan copy makes one
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_tree SET parent_tree=0", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				tariff.setTreeId( rs.getInt( 1 ) );
			}

			String query = "INSERT INTO contract_tree_link (cid, tree_id, title, date1, date2, pos) VALUES (?, ?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setInt( 1, tariff.getContractId() );
				ps.setInt( 2, tariff.getTreeId() );
				ps.setString( 3, tariff.getTitle() );
				ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( tariff.getDate1() ) );
				ps.setDate( 5, TimeUtils.convertCalendarToSqlDate( tariff.getDate2() ) );
				ps.setInt( 6, tariff.getPos() );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					tariff.setId( rs.getInt( 1 ) );
				}
			}
		}
		else
		{
			String query = "UPDATE contract_tree_link SET cid=?, title=?, date1=?, date2=?, pos=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, tariff.getContractId() );
				ps.setString( 2, tariff.getTitle() );
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( tariff.getDate1() ) );
				ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( tariff.getDate2() ) );
				ps.setInt( 5, tariff.getPos() );
				ps.setInt( 6, tariff.getId() );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Deletes the record only; the tree is deleted by the caller.
	 */
	public void deletePersonalTariff( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tree_link WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	private static PersonalTariff readTariff( ResultSet rs )
		throws SQLException
	{
		PersonalTariff tariff = new PersonalTariff();
		tariff.setId( rs.getInt( 1 ) );
		tariff.setContractId( rs.getInt( 2 ) );
		tariff.setTreeId( rs.getInt( 3 ) );
		tariff.setTitle( rs.getString( 4 ) );
		tariff.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( 5 ) ) );
		tariff.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( 6 ) ) );
		tariff.setPos( rs.getInt( 7 ) );
		return tariff;
	}
}
