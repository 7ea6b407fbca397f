package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Charges of contracts (table contract_charge). The balance is not touched here: callers
 * recalculate it with BalanceUtils. Database errors come out as IllegalStateException, as the
 * register processing calls these methods where no SQLException may be thrown.
 */
public class ChargeManager
{
	private Connection con;

	public ChargeManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The charge, or null when there is none with this id.
	 */
	public Charge getChargeByID( int id )
	{
		String query = "SELECT id, cid, pt, dt, summa, comment, uid FROM contract_charge WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			Charge charge = new Charge();
			charge.setID( rs.getInt( 1 ) );
			charge.setContractID( rs.getInt( 2 ) );
			charge.setChargeTypeID( rs.getInt( 3 ) );
			charge.setChargeDate( rs.getDate( 4 ) );
			charge.setSumma( rs.getBigDecimal( 5 ) );
			charge.setComment( rs.getString( 6 ) );
			charge.setUserID( rs.getInt( 7 ) );
			return charge;
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Charge id=" + id + " not read: " + e.getMessage(), e );
		}
	}

	/**
	 * Stores the charge: a charge with id 0 or below (-1 - new) is added and gets its new id, any
	 * other is changed.
	 */
	public void updateCharge( Charge charge )
	{
		try
		{
			if( charge.getID() <= 0 )
			{
				String query = "INSERT INTO contract_charge (cid, pt, dt, summa, comment, uid, time_change) VALUES (?, ?, ?, ?, ?, ?, NOW())";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					setFields( ps, charge );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						charge.setID( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE contract_charge SET cid=?, pt=?, dt=?, summa=?, comment=?, uid=?, time_change=NOW() WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setFields( ps, charge );
					ps.setInt( 7, charge.getID() );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Charge of cid=" + charge.getContractID() + " not saved: " + e.getMessage(), e );
		}
	}

	public void deleteCharge( int id )
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_charge WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Charge id=" + id + " not deleted: " + e.getMessage(), e );
		}
	}

	private static void setFields( PreparedStatement ps, Charge charge )
		throws SQLException
	{
		ps.setInt( 1, charge.getContractID() );
		ps.setInt( 2, charge.getChargeTypeID() );
		ps.setDate( 3, new java.sql.Date( charge.getChargeDate().getTime() ) );
		ps.setBigDecimal( 4, charge.getSumma() );
		ps.setString( 5, charge.getComment() != null ? charge.getComment() : "" );
		ps.setInt( 6, charge.getUserID() );
	}
}
