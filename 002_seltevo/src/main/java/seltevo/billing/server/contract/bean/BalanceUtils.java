package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Balance arithmetic over contract_balance. One row per contract and month (yy, mm):
 * summa1 - incoming balance, summa2 - payments (contract_payment), summa3 - accounts for services
 * (contract_account), summa4 - charges (contract_charge). Outgoing balance =
 * summa1 + summa2 - summa3 - summa4, and it is the next month's summa1. The rows of a super
 * contract also count the movements of its dependent sub contracts (contract.sub_list).
 * Months are compared as yy*12+mm, as the balance actions do.
 */
public class BalanceUtils
{
	private static final Logger log = Logger.getLogger( BalanceUtils.class );

	private Connection con;

	public BalanceUtils( Connection con )
	{
		this.con = con;
	}

	/**
	 * Outgoing balance of the month of date.
	 */
	public BigDecimal getBalance( Date date, int cid )
	{
		BigDecimal[] row = getMonthRow( date, cid );
		return row[0].add( row[1] ).subtract( row[2] ).subtract( row[3] );
	}

	/**
	 * Incoming balance of the month of date.
	 */
	public BigDecimal getBalanceSumma1( Date date, int cid )
	{
		return getMonthRow( date, cid )[0];
	}

	/**
	 * Saldo of the month of date: incoming balance plus the month's payments, without the month's
	 * accounts and charges (what a credit contract owes for the past months).
	 */
	public BigDecimal getSaldo( Date date, int cid )
	{
		BigDecimal[] row = getMonthRow( date, cid );
		return row[0].add( row[1] );
	}

	/**
	 * First day of the last month that has a balance row. Without rows: the month the contract
	 * starts in (or the current month).
	 */
	public Date getLastBalanceMonth( Contract contract )
		throws SQLException
	{
		String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy DESC, mm DESC LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contract.getID() );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				return new GregorianCalendar( rs.getInt( 1 ), rs.getInt( 2 ) - 1, 1 ).getTime();
			}
		}

		Calendar month = new GregorianCalendar();
		if( contract.getDateFrom() != null )
		{
			month.setTime( contract.getDateFrom() );
		}
		return new GregorianCalendar( month.get( Calendar.YEAR ), month.get( Calendar.MONTH ), 1 ).getTime();
	}

	/**
	 * True when the month of time has any payment, account or charge on the contract.
	 */
	public boolean wasMoveByAccount( Calendar time, int cid )
		throws SQLException
	{
		String query = "SELECT summa2, summa3, summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, time.get( Calendar.YEAR ) );
			ps.setInt( 3, time.get( Calendar.MONTH ) + 1 );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				for( int i = 1; i <= 3; i++ )
				{
					BigDecimal value = rs.getBigDecimal( i );
					if( value != null && value.signum() != 0 )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Recalculates the contract's balance rows from the month of date on (every later month too,
	 * as each one starts with the previous outgoing balance). A dependent sub contract's movements
	 * also belong to its super contract, so the super contract is recalculated as well.
	 * Database errors come out as IllegalStateException (the register processing may not throw).
	 */
	public void updateBalance( Date date, int cid )
	{
		int month = monthIndex( date );
		try
		{
			recalculate( cid, month );

			Contract contract = new ContractManager( con ).getContractByID( cid );
			if( contract != null && contract.isDependSub() )
			{
				recalculate( contract.getSuperId(), month );
			}
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Balance of cid=" + cid + " not recalculated: " + e.getMessage(), e );
		}
	}

	/**
	 * Writes the costs of an accounting run for the month of month into contract_account: the
	 * month's rows of services sids (comma list) are replaced by the sums of cache, for the
	 * contracts cids (comma list; blank - all) and, when groups is not 0, only for contracts in
	 * one of these contract groups (bit mask as contract.gr). Then the balance of every contract
	 * whose accounts changed is recalculated from that month on.
	 */
	public void setAccount( Connection con, Logger log, Calendar month, ServiceCostCache cache, String sids, String cids, long groups )
		throws SQLException
	{
		List<Integer> serviceIds = Utils.stringToIntegerList( sids );
		List<Integer> contractIds = Utils.stringToIntegerList( cids );
		int yy = month.get( Calendar.YEAR );
		int mm = month.get( Calendar.MONTH ) + 1;

		Set<Integer> affected = new TreeSet<Integer>();
		if( !serviceIds.isEmpty() )
		{
			StringBuilder where = new StringBuilder( " WHERE yy=? AND mm=? AND sid IN (" ).append( placeholders( serviceIds.size() ) ).append( ")" );
			if( !contractIds.isEmpty() )
			{
				where.append( " AND cid IN (" ).append( placeholders( contractIds.size() ) ).append( ")" );
			}
			if( groups != 0 )
			{
				where.append( " AND cid IN (SELECT id FROM contract WHERE (gr & ?)<>0)" );
			}

			try( PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT cid FROM contract_account" + where ) )
			{
				setAccountFilter( ps, yy, mm, serviceIds, contractIds, groups );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					affected.add( rs.getInt( 1 ) );
				}
			}
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_account" + where ) )
			{
				setAccountFilter( ps, yy, mm, serviceIds, contractIds, groups );
				ps.executeUpdate();
			}
		}

		String query = "INSERT INTO contract_account (cid, yy, mm, sid, summa) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE summa=VALUES(summa)";
		int count = 0;
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( CostSum cost : cache.getCostSums() )
			{
				ps.setInt( 1, cost.getContractId() );
				ps.setInt( 2, yy );
				ps.setInt( 3, mm );
				ps.setInt( 4, cost.getServiceId() );
				ps.setBigDecimal( 5, cost.getSumma() );
				ps.addBatch();
				affected.add( cost.getContractId() );
				count++;
			}
			ps.executeBatch();
		}
		log.info( "Accounts of " + yy + "." + mm + " for services " + sids + ": " + count + " written, balance of " + affected.size() + " contracts to recalculate" );

		BalanceUtils balanceUtils = new BalanceUtils( con );
		Date date = new GregorianCalendar( yy, mm - 1, 1 ).getTime();
		for( Integer cid : affected )
		{
			balanceUtils.updateBalance( date, cid );
		}
	}

	private static void setAccountFilter( PreparedStatement ps, int yy, int mm, List<Integer> serviceIds, List<Integer> contractIds, long groups )
		throws SQLException
	{
		int index = 1;
		ps.setInt( index++, yy );
		ps.setInt( index++, mm );
		for( Integer sid : serviceIds )
		{
			ps.setInt( index++, sid );
		}
		for( Integer cid : contractIds )
		{
			ps.setInt( index++, cid );
		}
		if( groups != 0 )
		{
			ps.setLong( index++, groups );
		}
	}

	/**
	 * Recalculates all balance rows of the contract, from its first movement on.
	 */
	void updateBalanceFull( int cid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_balance WHERE cid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.executeUpdate();
		}
		recalculate( cid, Integer.MAX_VALUE );
	}

	/**
	 * summa1..summa4 of the month of date. A month without a row starts with the outgoing
	 * balance of the last earlier row and has no movement.
	 */
	private BigDecimal[] getMonthRow( Date date, int cid )
	{
		BigDecimal[] result = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		int month = monthIndex( date );

		String query = "SELECT yy*12+mm, summa1, summa2, summa3, summa4 FROM contract_balance " +
			"WHERE cid=? AND yy*12+mm<=? ORDER BY yy DESC, mm DESC LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, month );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				for( int i = 0; i < 4; i++ )
				{
					result[i] = nvl( rs.getBigDecimal( i + 2 ) );
				}
				if( rs.getInt( 1 ) != month )
				{
					result[0] = result[0].add( result[1] ).subtract( result[2] ).subtract( result[3] );
					result[1] = result[2] = result[3] = BigDecimal.ZERO;
				}
			}
		}
		catch( SQLException e )
		{
			// the balance readers are called where no SQLException may be thrown
			throw new IllegalStateException( "Balance of cid=" + cid + " not read: " + e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Rewrites the rows of cid from month index start to the last month that has a row or a
	 * movement. If the last earlier row is more than a month before start (or there is none), the
	 * gap is filled from the first movement on.
	 */
	private void recalculate( int cid, int start )
		throws SQLException
	{
		List<Integer> cids = getBalanceContracts( cid );

		BigDecimal incoming = BigDecimal.ZERO;
		int from = 0;
		String query = "SELECT yy*12+mm, summa1+summa2-summa3-summa4 FROM contract_balance " +
			"WHERE cid=? AND yy*12+mm<? ORDER BY yy DESC, mm DESC LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, start );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				from = rs.getInt( 1 ) + 1;
				incoming = nvl( rs.getBigDecimal( 2 ) );
				start = Math.min( start, from );
			}
		}

		// index 0 - payments, 1 - accounts, 2 - charges
		TreeMap<Integer, BigDecimal[]> moves = new TreeMap<Integer, BigDecimal[]>();
		String in = placeholders( cids.size() );
		// payments and charges are bounded by date (dt is indexed), accounts by their month
		java.sql.Date fromDate = from > 0 ? new java.sql.Date( new GregorianCalendar( (from - 1) / 12, (from - 1) % 12, 1 ).getTimeInMillis() ) : null;
		loadMoves( moves, 0, "SELECT YEAR(dt)*12+MONTH(dt) AS m, SUM(summa) FROM contract_payment " +
			"WHERE cid IN (" + in + ")" + (from > 0 ? " AND dt>=?" : "") + " GROUP BY m", cids, fromDate );
		loadMoves( moves, 1, "SELECT yy*12+mm AS m, SUM(summa) FROM contract_account " +
			"WHERE cid IN (" + in + ")" + (from > 0 ? " AND yy*12+mm>=?" : "") + " GROUP BY m", cids, from > 0 ? from : null );
		loadMoves( moves, 2, "SELECT YEAR(dt)*12+MONTH(dt) AS m, SUM(summa) FROM contract_charge " +
			"WHERE cid IN (" + in + ")" + (from > 0 ? " AND dt>=?" : "") + " GROUP BY m", cids, fromDate );

		// Integer.MAX_VALUE as start: from the first movement on (see updateBalanceFull)
		int end = start != Integer.MAX_VALUE ? start : Integer.MIN_VALUE;
		if( !moves.isEmpty() )
		{
			start = Math.min( start, moves.firstKey() );
			end = Math.max( end, moves.lastKey() );
		}
		try( PreparedStatement ps = con.prepareStatement( "SELECT MAX(yy*12+mm) FROM contract_balance WHERE cid=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() && rs.getObject( 1 ) != null )
			{
				end = Math.max( end, rs.getInt( 1 ) );
			}
		}
		if( start == Integer.MAX_VALUE )
		{
			// no rows and no movement at all
			return;
		}

		boolean autoCommit = con.getAutoCommit();
		con.setAutoCommit( false );
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_balance WHERE cid=? AND yy*12+mm>=?" ) )
			{
				ps.setInt( 1, cid );
				ps.setInt( 2, start );
				ps.executeUpdate();
			}

			query = "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (?, ?, ?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				for( int month = start; month <= end; month++ )
				{
					BigDecimal[] move = moves.get( month );
					if( move == null )
					{
						move = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
					}
					ps.setInt( 1, cid );
					ps.setInt( 2, (month - 1) / 12 );
					ps.setInt( 3, (month - 1) % 12 + 1 );
					ps.setBigDecimal( 4, incoming );
					ps.setBigDecimal( 5, move[0] );
					ps.setBigDecimal( 6, move[1] );
					ps.setBigDecimal( 7, move[2] );
					ps.addBatch();

					incoming = incoming.add( move[0] ).subtract( move[1] ).subtract( move[2] );
				}
				ps.executeBatch();
			}
			if( autoCommit )
			{
				con.commit();
			}
		}
		catch( SQLException e )
		{
			if( autoCommit )
			{
				con.rollback();
			}
			throw e;
		}
		finally
		{
			con.setAutoCommit( autoCommit );
		}

		if( log.isDebugEnabled() )
		{
			log.debug( "Balance of cid=" + cid + " recalculated for months " + start + ".." + end );
		}
	}

	/**
	 * The contract itself and its dependent sub contracts.
	 */
	private List<Integer> getBalanceContracts( int cid )
		throws SQLException
	{
		List<Integer> result = new ArrayList<Integer>();
		result.add( cid );
		try( PreparedStatement ps = con.prepareStatement( "SELECT sub_list FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				for( Integer sub : Utils.stringToIntegerList( rs.getString( 1 ) ) )
				{
					if( sub.intValue() != cid && !result.contains( sub ) )
					{
						result.add( sub );
					}
				}
			}
		}
		return result;
	}

	private void loadMoves( Map<Integer, BigDecimal[]> moves, int index, String query, List<Integer> cids, Object from )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int pos = 1;
			for( Integer id : cids )
			{
				ps.setInt( pos++, id );
			}
			if( from != null )
			{
				ps.setObject( pos, from );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				BigDecimal[] move = moves.get( rs.getInt( 1 ) );
				if( move == null )
				{
					move = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
					moves.put( rs.getInt( 1 ), move );
				}
				move[index] = move[index].add( nvl( rs.getBigDecimal( 2 ) ) );
			}
		}
	}

	private static String placeholders( int count )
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

	private static int monthIndex( Date date )
	{
		Calendar calendar = new GregorianCalendar();
		calendar.setTime( date );
		return calendar.get( Calendar.YEAR ) * 12 + calendar.get( Calendar.MONTH ) + 1;
	}

	private static BigDecimal nvl( BigDecimal value )
	{
		return value != null ? value : BigDecimal.ZERO;
	}
}
