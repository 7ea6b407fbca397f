package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Tariff plans bound to contracts for periods (table contract_tariff). emid/eid bind a plan to an
 * entity of a module; 0/0 is the contract itself. replaced_from is the binding a web tariff change
 * replaced, so that the change can be cancelled.
 */
public class ContractTariffManager
{
	private static final String SELECT_TARIFF = "SELECT id, cid, tpid, date1, date2, comment, pos, emid, eid, replaced_from FROM contract_tariff";

	private Connection con;

	public ContractTariffManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The binding, or null when there is none with this id.
	 */
	public ContractTariff getContractTariffByID( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_TARIFF + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			List<ContractTariff> list = readTariffs( ps.executeQuery() );
			return list.isEmpty() ? null : list.get( 0 );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Plans of the contract itself (not of its entities) in force on date; all of them when date
	 * is null. Ordered by position and start date.
	 */
	public List<ContractTariff> getContractTariffList( int cid, Date date )
		throws BGException
	{
		String query = SELECT_TARIFF + " WHERE cid=? AND emid=0 AND eid=0" +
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
			return readTariffs( ps.executeQuery() );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * True when the contract already has plan tpid for a period that meets date1..date2 (null
	 * ends are open).
	 */
	public boolean checkDoubleTariffForContract( int cid, int tpid, Calendar date1, Calendar date2 )
		throws BGException
	{
		String query = "SELECT 1 FROM contract_tariff WHERE cid=? AND tpid=? AND emid=0 AND eid=0" +
			(date2 != null ? " AND (date1 IS NULL OR date1<=?)" : "") +
			(date1 != null ? " AND (date2 IS NULL OR date2>=?)" : "") + " LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setInt( index++, cid );
			ps.setInt( index++, tpid );
			if( date2 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
			}
			if( date1 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
			}
			return ps.executeQuery().next();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Stores the binding: id 0 or below adds it (it gets its new id), any other id changes it.
	 */
	public void updateContractTariff( ContractTariff tariff )
		throws BGException
	{
		try
		{
			if( tariff.getID() <= 0 )
			{
				String query = "INSERT INTO contract_tariff (cid, tpid, date1, date2, comment, pos, emid, eid, replaced_from) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					setFields( ps, tariff );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						tariff.setID( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE contract_tariff SET cid=?, tpid=?, date1=?, date2=?, comment=?, pos=?, emid=?, eid=?, replaced_from=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setFields( ps, tariff );
					ps.setInt( 10, tariff.getID() );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteContractTariff( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tariff WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private static void setFields( PreparedStatement ps, ContractTariff tariff )
		throws SQLException
	{
		ps.setInt( 1, tariff.getContractID() );
		ps.setInt( 2, tariff.getTariffPlanID() );
		ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( tariff.getDate1() ) );
		ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( tariff.getDate2() ) );
		ps.setString( 5, tariff.getComment() != null ? tariff.getComment() : "" );
		ps.setInt( 6, tariff.getPos() );
		ps.setInt( 7, tariff.getEntityMid() );
		ps.setInt( 8, tariff.getEntityId() );
		ps.setInt( 9, tariff.getReplacedFromContractTariffId() );
	}

	private static List<ContractTariff> readTariffs( ResultSet rs )
		throws SQLException
	{
		List<ContractTariff> result = new ArrayList<ContractTariff>();
		while( rs.next() )
		{
			ContractTariff tariff = new ContractTariff();
			tariff.setID( rs.getInt( 1 ) );
			tariff.setContractID( rs.getInt( 2 ) );
			tariff.setTariffPlanID( rs.getInt( 3 ) );
			tariff.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( 4 ) ) );
			tariff.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( 5 ) ) );
			tariff.setComment( rs.getString( 6 ) );
			tariff.setPos( rs.getInt( 7 ) );
			tariff.setEntityMid( rs.getInt( 8 ) );
			tariff.setEntityId( rs.getInt( 9 ) );
			tariff.setReplacedFromContractTariffId( rs.getInt( 10 ) );
			result.add( tariff );
		}
		return result;
	}
}
