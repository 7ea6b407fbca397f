package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;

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

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * The balance limit of contracts (contract.closesumma) and its changes:
 * <ul>
 * <li>every change is logged in log_contract_limit (uid 0 - the system, -1 - the subscriber);</li>
 * <li>a temporary change is a task in contract_limit_period: on day dt the limit is reduced by
 * value again (value is the amount the limit was changed by);</li>
 * <li>the subscriber may lower his limit for some days through the web (a "user limit move",
 * table contract_limit_user_move) unless the limit management mode of the contract
 * (contract_limit_manage_mode, logged in log_contract_limit_manage_mode) is locked.</li>
 * </ul>
 */
public class LimitManager
{
	private static final Logger log = Logger.getLogger( LimitManager.class );

	/** user limit move statuses */
	public static final int MOVE_NOT_REPAID = 0;
	public static final int MOVE_PART_REPAID = 1;
	public static final int MOVE_REPAID = 2;
	public static final int MOVE_OVERDUE = 3;

	private static final String SELECT_TASK = "SELECT id, cid, uid, dt, value FROM contract_limit_period";
	private static final String SELECT_MOVE = "SELECT id, cid, summa, date1, date2, status FROM contract_limit_user_move";

	private Connection con;

	public LimitManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Limits of a lowering by the subscriber through the web: the sum, the days it lasts and the
	 * lowest limit it may lead to. Settings: limit.manage.summa.min / .max (default 0 / 0, so
	 * nothing may be lowered until they are set), limit.manage.days.min / .max (default 1 / 10),
	 * limit.manage.limit.min (default 0).
	 */
	public static class ContractLimitParameters
	{
		public BigDecimal minSumm;
		public BigDecimal maxSumm;
		public int minDays;
		public int maxDays;
		public BigDecimal minLimit;
	}

	/**
	 * A lowering of the limit by the subscriber: summ for date1..date2, and whether the credit it
	 * gave is paid back (see the MOVE_* statuses).
	 */
	public static class UserLimitMove
	{
		private int id;
		private int contractId;
		private double summ;
		private Date date1;
		private Date date2;
		private int status;

		public int getId()
		{
			return id;
		}

		public int getContractId()
		{
			return contractId;
		}

		public double getSumm()
		{
			return summ;
		}

		public Date getDate1()
		{
			return date1;
		}

		public Date getDate2()
		{
			return date2;
		}

		public int getStatus()
		{
			return status;
		}
	}

	/**
	 * Sets the contract's limit to value and logs the change; days is the length of a temporary
	 * change ("" or a non-number - 0, a permanent one).
	 */
	public void updateContractLimit( Integer userId, BigDecimal value, int cid, String comment, String days )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET closesumma=? WHERE id=?" ) )
		{
			ps.setBigDecimal( 1, value );
			ps.setInt( 2, cid );
			ps.executeUpdate();
		}

		String query = "INSERT INTO log_contract_limit (cid, dt, uid, nvalue, comment, days) VALUES (?, NOW(), ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, userId != null ? userId : 0 );
			ps.setBigDecimal( 3, value );
			ps.setString( 4, comment != null ? comment : "" );
			ps.setInt( 5, Utils.parseInt( days, 0 ) );
			ps.executeUpdate();
		}
	}

	/**
	 * The lowering parameters for the contract; BGException when its limit management is locked.
	 */
	public ContractLimitParameters getContractLimitParameters( Setup setup, Contract contract )
		throws SQLException, BGException
	{
		if( getLimitManageMode( contract.getID() ) != 0 )
		{
			throw new BGException( "Управление лимитом заблокировано" );
		}

		ContractLimitParameters result = new ContractLimitParameters();
		result.minSumm = Utils.parseBigDecimal( setup.get( "limit.manage.summa.min", "0" ), BigDecimal.ZERO );
		result.maxSumm = Utils.parseBigDecimal( setup.get( "limit.manage.summa.max", "0" ), BigDecimal.ZERO );
		result.minDays = setup.getInt( "limit.manage.days.min", 1 );
		result.maxDays = setup.getInt( "limit.manage.days.max", 10 );
		result.minLimit = Utils.parseBigDecimal( setup.get( "limit.manage.limit.min", "0" ), BigDecimal.ZERO );
		return result;
	}

	/**
	 * The subscriber lowers the limit by summ for days days: the limit changes now, a task
	 * raises it back after days, and the move is recorded.
	 */
	public void lowLimit( int cid, BigDecimal summ, int days )
		throws SQLException, BGException
	{
		Contract contract = new ContractManager( con ).getContractByID( cid );
		if( contract == null )
		{
			throw new BGException( "Договор не найден" );
		}

		Calendar today = TimeUtils.clear_HOUR_MIN_MIL_SEC( new GregorianCalendar() );
		Calendar end = TimeUtils.plusPeriod( today, Calendar.DAY_OF_YEAR, days );

		updateContractLimit( LimitChangeTask.USER_CONTRACT, contract.getBalanceLimit().subtract( summ ), cid,
			"Понижение лимита через Web", String.valueOf( days ) );

		addTask( LimitChangeTask.USER_CONTRACT, cid, end, summ.negate() );

		String query = "INSERT INTO contract_limit_user_move (cid, summa, date1, date2, status) VALUES (?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setBigDecimal( 2, summ );
			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( today ) );
			ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( end ) );
			ps.setInt( 5, MOVE_NOT_REPAID );
			ps.executeUpdate();
		}
	}

	/**
	 * Pending limit change tasks of the contract, by date.
	 */
	public List<LimitChangeTask> getContractMoveTasks( int cid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_TASK + " WHERE cid=? ORDER BY dt, id" ) )
		{
			ps.setInt( 1, cid );
			return readTasks( ps.executeQuery() );
		}
	}

	/**
	 * All pending limit change tasks, by date.
	 */
	public List<LimitChangeTask> getFullTaskList()
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_TASK + " ORDER BY dt, id" ) )
		{
			return readTasks( ps.executeQuery() );
		}
	}

	/**
	 * Drops a pending task; the limit stays as it is now.
	 */
	public void deleteMoveTask( int id )
		throws SQLException, BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_limit_period WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			if( ps.executeUpdate() == 0 )
			{
				throw new BGException( "Задача изменения лимита не найдена (id=" + id + ")" );
			}
		}
	}

	/**
	 * Sets the limit management mode of the contract (0 - the subscriber may lower the limit,
	 * otherwise locked) and logs it.
	 */
	public void setLimitManageMode( Integer userId, int cid, int mode )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_limit_manage_mode SET mode=? WHERE cid=?" ) )
		{
			ps.setInt( 1, mode );
			ps.setInt( 2, cid );
			if( ps.executeUpdate() == 0 )
			{
				try( PreparedStatement psInsert = con.prepareStatement( "INSERT INTO contract_limit_manage_mode (cid, mode) VALUES (?, ?)" ) )
				{
					psInsert.setInt( 1, cid );
					psInsert.setInt( 2, mode );
					psInsert.executeUpdate();
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO log_contract_limit_manage_mode (cid, dt, uid, mode) VALUES (?, NOW(), ?, ?)" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, userId != null ? userId : 0 );
			ps.setInt( 3, mode );
			ps.executeUpdate();
		}
	}

	/**
	 * Lowerings by the subscriber that started in month mm (1..12) of year yy.
	 */
	public List<UserLimitMove> getUserLimitMove( int cid, int yy, int mm )
		throws SQLException
	{
		Calendar date1 = new GregorianCalendar( yy, mm - 1, 1 );
		Calendar date2 = new GregorianCalendar( yy, mm - 1, date1.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		return getUserLimitMove( cid, date1, date2 );
	}

	/**
	 * Lowerings by the subscriber that started from date1 to date2 (null - open), by date.
	 */
	public List<UserLimitMove> getUserLimitMove( int cid, Calendar date1, Calendar date2 )
		throws SQLException
	{
		String query = SELECT_MOVE + " WHERE cid=?" + (date1 != null ? " AND date1>=?" : "") + (date2 != null ? " AND date1<=?" : "") +
			" ORDER BY date1, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			int index = 1;
			ps.setInt( index++, cid );
			if( date1 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
			}
			if( date2 != null )
			{
				ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
			}
			return readMoves( ps.executeQuery() );
		}
	}

	/**
	 * Brings the statuses of the subscriber's lowerings not yet paid back up to time: the payments
	 * of the contract since the first of them pay them back in turn; one not paid back in full
	 * after its end is overdue.
	 */
	public void initRestoreLimitTask( Calendar time )
		throws SQLException
	{
		List<UserLimitMove> moves;
		try( PreparedStatement ps = con.prepareStatement( SELECT_MOVE + " WHERE status<>? ORDER BY cid, date1, id" ) )
		{
			ps.setInt( 1, MOVE_REPAID );
			moves = readMoves( ps.executeQuery() );
		}

		java.sql.Date day = TimeUtils.convertCalendarToSqlDate( TimeUtils.clear_HOUR_MIN_MIL_SEC( (Calendar)time.clone() ) );
		String query = "SELECT SUM(summa) FROM contract_payment WHERE cid=? AND dt>=? AND dt<=?";
		try( PreparedStatement psPayments = con.prepareStatement( query );
			 PreparedStatement psStatus = con.prepareStatement( "UPDATE contract_limit_user_move SET status=? WHERE id=?" ) )
		{
			int cid = -1;
			BigDecimal paid = BigDecimal.ZERO;
			for( UserLimitMove move : moves )
			{
				if( move.contractId != cid )
				{
					cid = move.contractId;
					psPayments.setInt( 1, cid );
					psPayments.setDate( 2, new java.sql.Date( move.date1.getTime() ) );
					psPayments.setDate( 3, day );
					ResultSet rs = psPayments.executeQuery();
					paid = rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
				}

				BigDecimal summ = BigDecimal.valueOf( move.summ );
				int status;
				if( paid.compareTo( summ ) >= 0 )
				{
					status = MOVE_REPAID;
					paid = paid.subtract( summ );
				}
				else
				{
					status = paid.signum() > 0 ? MOVE_PART_REPAID : MOVE_NOT_REPAID;
					paid = BigDecimal.ZERO;
					if( move.date2 != null && move.date2.before( day ) )
					{
						status = MOVE_OVERDUE;
					}
				}

				if( status != move.status )
				{
					psStatus.setInt( 1, status );
					psStatus.setInt( 2, move.id );
					psStatus.executeUpdate();
				}
			}
		}
	}

	/**
	 * Runs the tasks due by time: each one reduces the contract's limit by its value (the change
	 * is logged as made by the system) and is removed.
	 */
	public void executeRestoreLimitTask( Calendar time, ContractManager cm )
		throws SQLException
	{
		List<LimitChangeTask> tasks;
		try( PreparedStatement ps = con.prepareStatement( SELECT_TASK + " WHERE dt<=? ORDER BY dt, id" ) )
		{
			ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( time ) );
			tasks = readTasks( ps.executeQuery() );
		}

		for( LimitChangeTask task : tasks )
		{
			Contract contract = cm.getContractByID( task.getContractId() );
			if( contract == null )
			{
				log.error( "Limit task id=" + task.getId() + ": contract " + task.getContractId() + " not found, task removed" );
			}
			else
			{
				BigDecimal limit = contract.getBalanceLimit().subtract( task.getSubSumm() );
				updateContractLimit( 0, limit, contract.getID(), "Восстановление лимита", "" );
				log.info( "Limit of cid=" + contract.getID() + " restored to " + limit );
				BillingEventBus.publish( new LimitChangedEvent( contract.getID(), limit ) );
			}

			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_limit_period WHERE id=?" ) )
			{
				ps.setInt( 1, task.getId() );
				ps.executeUpdate();
			}
		}
	}

	private int getLimitManageMode( int cid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT mode FROM contract_limit_manage_mode WHERE cid=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	private void addTask( int userId, int cid, Calendar date, BigDecimal value )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_limit_period (uid, cid, dt, value) VALUES (?, ?, ?, ?)" ) )
		{
			ps.setInt( 1, userId );
			ps.setInt( 2, cid );
			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
			ps.setBigDecimal( 4, value );
			ps.executeUpdate();
		}
	}

	private static List<LimitChangeTask> readTasks( ResultSet rs )
		throws SQLException
	{
		List<LimitChangeTask> result = new ArrayList<LimitChangeTask>();
		while( rs.next() )
		{
			LimitChangeTask task = new LimitChangeTask();
			task.setId( rs.getInt( 1 ) );
			task.setContractId( rs.getInt( 2 ) );
			task.setUserId( rs.getInt( 3 ) );
			task.setDate( rs.getDate( 4 ) );
			task.setSubSumm( rs.getBigDecimal( 5 ) );
			result.add( task );
		}
		return result;
	}

	private static List<UserLimitMove> readMoves( ResultSet rs )
		throws SQLException
	{
		List<UserLimitMove> result = new ArrayList<UserLimitMove>();
		while( rs.next() )
		{
			UserLimitMove move = new UserLimitMove();
			move.id = rs.getInt( 1 );
			move.contractId = rs.getInt( 2 );
			move.summ = rs.getBigDecimal( 3 ).doubleValue();
			move.date1 = rs.getDate( 4 );
			move.date2 = rs.getDate( 5 );
			move.status = rs.getInt( 6 );
			result.add( move );
		}
		return result;
	}
}
