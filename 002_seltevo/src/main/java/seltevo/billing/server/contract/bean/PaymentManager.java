package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Payments of contracts (table contract_payment). The balance is not touched here: callers
 * recalculate it with BalanceUtils. Database errors come out as IllegalStateException, as the
 * register processing calls these methods where no SQLException may be thrown.
 */
public class PaymentManager
{
	private static final String SELECT_PAYMENT = "SELECT id, cid, pt, dt, summa, comment, uid FROM contract_payment";

	private Connection con;

	public PaymentManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The payment, or null when there is none with this id.
	 */
	public Payment getPaymentByID( int id )
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_PAYMENT + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readPayment( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Payment id=" + id + " not read: " + e.getMessage(), e );
		}
	}

	/**
	 * Payments with the ids of a comma separated list ("12,15,20").
	 */
	public List<Payment> getPaymentsById( String ids )
	{
		List<Payment> result = new ArrayList<Payment>();
		List<Integer> idList = Utils.stringToIntegerList( ids );
		if( idList.isEmpty() )
		{
			return result;
		}
		try( PreparedStatement ps = con.prepareStatement( SELECT_PAYMENT + " WHERE id IN (" + placeholders( idList.size() ) + ")" ) )
		{
			setIds( ps, idList );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readPayment( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Payments " + ids + " not read: " + e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Stores the payment: a payment with id 0 or below is added and gets its new id, any other
	 * is changed.
	 */
	public void updatePayment( Payment payment )
	{
		try
		{
			if( payment.getID() <= 0 )
			{
				String query = "INSERT INTO contract_payment (cid, pt, dt, summa, comment, uid, time_change) VALUES (?, ?, ?, ?, ?, ?, NOW())";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					setFields( ps, payment );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						payment.setID( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE contract_payment SET cid=?, pt=?, dt=?, summa=?, comment=?, uid=?, time_change=NOW() WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setFields( ps, payment );
					ps.setInt( 7, payment.getID() );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Payment of cid=" + payment.getContractID() + " not saved: " + e.getMessage(), e );
		}
	}

	public void deletePayment( int id )
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_payment WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Payment id=" + id + " not deleted: " + e.getMessage(), e );
		}
	}

	/**
	 * Deletes the payments with the ids of a comma separated list.
	 */
	public void deletePaymentsById( String ids )
	{
		List<Integer> idList = Utils.stringToIntegerList( ids );
		if( idList.isEmpty() )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_payment WHERE id IN (" + placeholders( idList.size() ) + ")" ) )
		{
			setIds( ps, idList );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Payments " + ids + " not deleted: " + e.getMessage(), e );
		}
	}

	private static void setFields( PreparedStatement ps, Payment payment )
		throws SQLException
	{
		ps.setInt( 1, payment.getContractID() );
		ps.setInt( 2, payment.getPaymentTypeID() );
		ps.setDate( 3, new java.sql.Date( payment.getPaymentDate().getTime() ) );
		ps.setBigDecimal( 4, payment.getSumma() );
		ps.setString( 5, payment.getComment() != null ? payment.getComment() : "" );
		ps.setInt( 6, payment.getUserID() );
	}

	private static Payment readPayment( ResultSet rs )
		throws SQLException
	{
		Payment payment = new Payment();
		payment.setID( rs.getInt( 1 ) );
		payment.setContractID( rs.getInt( 2 ) );
		payment.setPaymentTypeID( rs.getInt( 3 ) );
		payment.setDate( rs.getDate( 4 ) );
		payment.setSumma( rs.getBigDecimal( 5 ) );
		payment.setComment( rs.getString( 6 ) );
		payment.setUserID( rs.getInt( 7 ) );
		return payment;
	}

	static void setIds( PreparedStatement ps, List<Integer> ids )
		throws SQLException
	{
		for( int i = 0; i < ids.size(); i++ )
		{
			ps.setInt( i + 1, ids.get( i ) );
		}
	}

	static String placeholders( int count )
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < count; i++ )
		{
			if( i > 0 )
			{
				result.append( "," );
			}
			result.append( "?" );
		}
		return result.toString();
	}
}
