package seltevo.billing.server.contract.bean;

import seltevo.billing.server.script.bean.event.ContractStatusChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.model.Period;

/**
 * Status periods of contracts (contract_status) and the log of their changes
 * (contract_status_log). The status in force today is copied into contract.status, as
 * ContractStatusSetter does every day.
 */
public class ContractStatusManager
{
	private static final Logger log = Logger.getLogger( ContractStatusManager.class );

	private Connection con;

	public ContractStatusManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * All status periods of the contract, oldest first.
	 */
	public List<ContractStatus> getStatusList( int cid )
		throws SQLException
	{
		String query = "SELECT id, cid, status, date1, date2, comment FROM contract_status WHERE cid=? ORDER BY date1, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			return readStatuses( ps.executeQuery() );
		}
	}

	/**
	 * Status periods that start on date or later.
	 */
	public List<ContractStatus> getStatusListAfterDate( int cid, Calendar date )
		throws SQLException
	{
		String query = "SELECT id, cid, status, date1, date2, comment FROM contract_status WHERE cid=? AND date1>=? ORDER BY date1, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setDate( 2, toSqlDate( toLocalDate( date.getTime() ) ) );
			return readStatuses( ps.executeQuery() );
		}
	}

	/**
	 * Periods within dateFrom..dateTo (both included) during which the contract had one of the
	 * given statuses, cut to that range.
	 */
	public List<Period> getPeriodList( int cid, Set<Integer> statuses, Date dateFrom, Date dateTo )
		throws SQLException
	{
		List<Period> result = new ArrayList<Period>();
		LocalDate from = toLocalDate( dateFrom );
		LocalDate to = toLocalDate( dateTo );

		String query = "SELECT status, date1, date2 FROM contract_status WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?) ORDER BY date1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setDate( 2, toSqlDate( to ) );
			ps.setDate( 3, toSqlDate( from ) );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				if( !statuses.contains( rs.getInt( 1 ) ) )
				{
					continue;
				}
				LocalDate date1 = rs.getDate( 2 ).toLocalDate();
				LocalDate date2 = rs.getDate( 3 ) != null ? rs.getDate( 3 ).toLocalDate() : null;

				Period period = new Period();
				period.setDateFrom( toSqlDate( date1.isBefore( from ) ? from : date1 ) );
				period.setDateTo( toSqlDate( date2 == null || date2.isAfter( to ) ? to : date2 ) );
				result.add( period );
			}
		}
		return result;
	}

	/**
	 * The log of the contract's status changes, oldest first.
	 */
	public List<ContractStatusLog> getLogList( int cid )
		throws SQLException
	{
		List<ContractStatusLog> result = new ArrayList<ContractStatusLog>();
		String query = "SELECT cid, dt, uid, status, date1, date2, comment FROM contract_status_log WHERE cid=? ORDER BY dt, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ContractStatusLog item = new ContractStatusLog();
				item.setContractId( rs.getInt( 1 ) );
				java.sql.Timestamp dt = rs.getTimestamp( 2 );
				item.setDate( dt != null ? new Date( dt.getTime() ) : null );
				item.setUserId( rs.getInt( 3 ) );
				item.setStatus( rs.getInt( 4 ) );
				item.setDate1( rs.getDate( 5 ) );
				item.setDate2( rs.getDate( 6 ) );
				item.setComment( rs.getString( 7 ) );
				result.add( item );
			}
		}
		return result;
	}

	/**
	 * Sets the status for its period: older periods it overlaps are cut (or split around it, or
	 * removed when they lie inside it), the change is logged with the user (0 - system, -1 - the
	 * customer via web), and if the status in force today changed, contract.status is updated
	 * and ContractStatusChangedEvent is raised.
	 */
	public void changeStatus( ContractStatus status, Integer userId )
		throws SQLException
	{
		int cid = status.getContractId();
		LocalDate date1 = toLocalDate( status.getFromDate() );
		LocalDate date2 = status.getToDate() != null ? toLocalDate( status.getToDate() ) : null;
		String comment = status.getComment() != null ? status.getComment() : "";

		List<ContractStatus> overlapped;
		String query = "SELECT id, cid, status, date1, date2, comment FROM contract_status WHERE cid=? AND (date2 IS NULL OR date2>=?)" +
			(date2 != null ? " AND date1<=?" : "");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setDate( 2, toSqlDate( date1 ) );
			if( date2 != null )
			{
				ps.setDate( 3, toSqlDate( date2 ) );
			}
			overlapped = readStatuses( ps.executeQuery() );
		}

		try( PreparedStatement psDate1 = con.prepareStatement( "UPDATE contract_status SET date1=? WHERE id=?" );
			 PreparedStatement psDate2 = con.prepareStatement( "UPDATE contract_status SET date2=? WHERE id=?" );
			 PreparedStatement psDelete = con.prepareStatement( "DELETE FROM contract_status WHERE id=?" ) )
		{
			for( ContractStatus old : overlapped )
			{
				LocalDate oldDate1 = toLocalDate( old.getFromDate() );
				LocalDate oldDate2 = old.getToDate() != null ? toLocalDate( old.getToDate() ) : null;
				boolean startsBefore = oldDate1.isBefore( date1 );
				boolean endsAfter = date2 != null && (oldDate2 == null || oldDate2.isAfter( date2 ));

				if( startsBefore )
				{
					psDate2.setDate( 1, toSqlDate( date1.minusDays( 1 ) ) );
					psDate2.setInt( 2, old.getId() );
					psDate2.executeUpdate();
					if( endsAfter )
					{
						// the old period goes on after the new one
						insertStatus( cid, old.getStatus(), date2.plusDays( 1 ), oldDate2, old.getComment() );
					}
				}
				else if( endsAfter )
				{
					psDate1.setDate( 1, toSqlDate( date2.plusDays( 1 ) ) );
					psDate1.setInt( 2, old.getId() );
					psDate1.executeUpdate();
				}
				else
				{
					psDelete.setInt( 1, old.getId() );
					psDelete.executeUpdate();
				}
			}
		}

		status.setId( insertStatus( cid, status.getStatus(), date1, date2, comment ) );

		query = "INSERT INTO contract_status_log (cid, dt, uid, status, date1, date2, comment) VALUES (?, NOW(), ?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, userId != null ? userId : 0 );
			ps.setInt( 3, status.getStatus() );
			ps.setDate( 4, toSqlDate( date1 ) );
			ps.setDate( 5, date2 != null ? toSqlDate( date2 ) : null );
			ps.setString( 6, comment );
			ps.executeUpdate();
		}

		applyCurrentStatus( cid );
	}

	/**
	 * Copies the status in force today into contract.status (0 when no period covers today).
	 */
	private void applyCurrentStatus( int cid )
		throws SQLException
	{
		LocalDate today = LocalDate.now();
		int newStatus = ContractStatus.STATUS_ACTIVE;
		LocalDate statusDate = today;

		String query = "SELECT status, date1 FROM contract_status WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?) ORDER BY status DESC LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setDate( 2, toSqlDate( today ) );
			ps.setDate( 3, toSqlDate( today ) );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				newStatus = rs.getInt( 1 );
				statusDate = rs.getDate( 2 ).toLocalDate();
			}
		}

		int currentStatus;
		try( PreparedStatement ps = con.prepareStatement( "SELECT status FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return;
			}
			currentStatus = rs.getInt( 1 );
		}

		if( currentStatus == newStatus )
		{
			return;
		}

		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET status=?, status_date=? WHERE id=?" ) )
		{
			ps.setInt( 1, newStatus );
			ps.setDate( 2, toSqlDate( statusDate ) );
			ps.setInt( 3, cid );
			ps.executeUpdate();
		}
		log.info( "Set contract cid=" + cid + " status " + newStatus + " from " + statusDate );

		ContractStatus status = new ContractStatus();
		status.setContractId( cid );
		status.setStatus( newStatus );
		status.setFromDate( toSqlDate( statusDate ) );
		EventProcessor.getProcessor().addEvent( new ContractStatusChangedEvent( status ) );
	}

	private int insertStatus( int cid, int status, LocalDate date1, LocalDate date2, String comment )
		throws SQLException
	{
		String query = "INSERT INTO contract_status (cid, status, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, status );
			ps.setDate( 3, toSqlDate( date1 ) );
			ps.setDate( 4, date2 != null ? toSqlDate( date2 ) : null );
			ps.setString( 5, comment );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	private static List<ContractStatus> readStatuses( ResultSet rs )
		throws SQLException
	{
		List<ContractStatus> result = new ArrayList<ContractStatus>();
		while( rs.next() )
		{
			ContractStatus status = new ContractStatus();
			status.setId( rs.getInt( 1 ) );
			status.setContractId( rs.getInt( 2 ) );
			status.setStatus( rs.getInt( 3 ) );
			status.setFromDate( rs.getDate( 4 ) );
			status.setToDate( rs.getDate( 5 ) );
			status.setComment( rs.getString( 6 ) );
			result.add( status );
		}
		return result;
	}

	private static LocalDate toLocalDate( Date date )
	{
		return new java.sql.Date( date.getTime() ).toLocalDate();
	}

	private static java.sql.Date toSqlDate( LocalDate date )
	{
		return java.sql.Date.valueOf( date );
	}
}
