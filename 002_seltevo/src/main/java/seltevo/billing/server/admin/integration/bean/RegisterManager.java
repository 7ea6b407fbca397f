package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Charge;
import seltevo.billing.server.contract.bean.ChargeManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.script.bean.event.ChargeEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Reads and writes payment_register rows on a connection this class never closes. Every method
 * except processRegister catches all exceptions and only prints them, so a failure shows up as
 * null, an empty list or no change.
 */
public class RegisterManager
{
	private Connection con;

	public RegisterManager(Connection con)
	{
		super();
		this.con = con;
	}

	public Register getRegisterByID(int id)
	{
		// Stays null when no row has this id or the query fails.
		Register result = null;
		
		try
		{
			String query = "SELECT * FROM payment_register WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			try
			{
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				
				if(rs.next())
				{
					result = new Register();
					loadRegisterFromRS(result, rs);
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	public void updateRegister(Register pr)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			// An id of 0 or below marks a new row, which is inserted with its generated key
			// requested. On update the id is bound as parameter 12, after the 11 shared columns.
			if(pr.getID() <= 0)
			{
				query = "INSERT INTO payment_register ( date, title, load_time, count, errorCount, summa, processed, process_time, load_log, ptitle, regtype )VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE payment_register SET date=?, title=?, load_time=?, count=?, errorCount=?, summa=?, processed=?, process_time=?, load_log=?, ptitle=?, regtype=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(12, pr.getID());
			}
			try
			{
				ps.setDate(1, TimeUtils.convertDateToSqlDate(pr.getDate()));
				ps.setString(2, pr.getTitle());
				ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(pr.getLoadTime()));
				ps.setInt(4, pr.getStringsCount());
				ps.setInt(5, pr.getErrorCount());
				ps.setBigDecimal(6, pr.getSumm());
				// Stored as 1 or 0; loadRegisterFromRS treats any value above 0 as processed.
				ps.setInt(7, pr.isProcessed() ? 1 : 0);
				ps.setTimestamp(8, TimeUtils.convertCalendarToTimestamp(pr.getProcessTime()));
				ps.setString(9,pr.getLoadLog());
				ps.setString(10, pr.getPatternTitle());
				ps.setInt(11, pr.getRegisterType());
				
				ps.executeUpdate();
				// The new id is set only after executeUpdate succeeds. If the insert throws, the id
				// stays at 0 or below, so a later call inserts again.
				if(pr.getID() <= 0)
					pr.setID(ServerUtils.lastInsertId(ps));
			}
			finally
			{
				ps.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void deleteRegister(int id)
	{
		try
		{
			String query = "DELETE FROM payment_register WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public List<Register> getRegisterList(Calendar date1, Calendar date2, int limit)
	{
		// Register type 0 is used when none is given.
		return getRegisterList(date1, date2, limit, 0);
	}
	
	public List<Register> getRegisterList(Calendar date1, Calendar date2, int limit, int regType)
	{
		List<Register> result = new ArrayList<Register>();
		try
		{
			// Each date is bound twice because positional parameters cannot be reused. When a
			// bound converts to SQL NULL, ISNULL(?) is true and that side is not checked. For
			// example, date1 null and date2 set filters only by the upper date.
			String query = "SELECT * FROM payment_register WHERE ( ISNULL(?) OR ?<=date ) AND ( ISNULL(?) OR ?>=date ) AND regtype=? ORDER BY date DESC LIMIT ?";
			PreparedStatement ps = con.prepareStatement(query);
			try
			{
				ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
				ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
				ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
				ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
				ps.setInt(5, regType);
				ps.setInt(6, limit);
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					Register pr = new Register();
					loadRegisterFromRS(pr, rs);
					result.add(pr);
				}
				rs.close();
			}
			finally
			{
				ps.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	private void loadRegisterFromRS(Register result, ResultSet rs) throws SQLException
	{
		result.setID(rs.getInt("id"));
		result.setDate(rs.getDate("date"));
		result.setRegisterType(rs.getInt("regtype"));
		result.setLoadTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("load_time")));
		result.setStringsCount(rs.getInt("count"));
		result.setErrorCount(rs.getInt("errorCount"));
		result.setSumm(rs.getBigDecimal("summa"));
		result.setTitle(rs.getString("title"));
		result.setProcessed(rs.getInt("processed") > 0);
		result.setProcessTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("process_time")));
		result.setLoadLog(rs.getString("load_log"));
		result.setPatternTitle(rs.getString("ptitle"));
	}

	/**
	 * For each item this creates a charge (type 1) or a payment (any other type), updates the
	 * balance for that date and contract, queues an event, and links the item to the new record.
	 * The register is marked processed only after every item is handled. If a call throws midway,
	 * items already handled keep their records and the register stays unprocessed.
	 */
	public void processRegister(int userId, Register pr)
	{
		RegisterItemManager rim = new RegisterItemManager(con);
		
		BalanceUtils bu = new BalanceUtils(con);
		
		// register type 1 holds charges, any other type holds payments
		if(pr.getRegisterType() == Register.CHARGE_REGISTER)
		{
			ChargeManager chargeManager = new ChargeManager(con);
			for(RegisterItem item : rim.getRegisterItems(pr))
			{
				Charge charge = new Charge();
				charge.setChargeDate(item.getDate());
				charge.setContractID(item.getContractID());
				charge.setComment(item.getBalanceItemComment());
				charge.setChargeTypeID(item.getBalanceItemTypeID());
				charge.setSumma(item.getSumma());
				charge.setUserID(userId);
				
				chargeManager.updateCharge(charge);
				bu.updateBalance(charge.getChargeDate(), charge.getContractID());
				
				EventProcessor.getProcessor().addEvent(new ChargeEvent(userId, charge));
				
				// Read after updateCharge, so the item stores the id the charge has once saved.
				item.setBalanceItemID(charge.getID());
				rim.updateRegisterItem(pr, item);
			}
		}
		else
		{
			PaymentManager paymentManager = new PaymentManager(con);
			for(RegisterItem item : rim.getRegisterItems(pr))
			{
				Payment payment = new Payment();
				payment.setDate(item.getDate());
				payment.setContractID(item.getContractID());
				payment.setComment(item.getBalanceItemComment());
				payment.setPaymentTypeID(item.getBalanceItemTypeID());
				payment.setSumma(item.getSumma());
				payment.setUserID(userId);
				
				paymentManager.updatePayment(payment);
				bu.updateBalance(payment.getPaymentDate(), payment.getContractID());
				
				EventProcessor.getProcessor().addEvent(new PaymentEvent(userId, payment));
				
				item.setBalanceItemID(payment.getID());
				rim.updateRegisterItem(pr, item);
			}
		}
		
		pr.setProcessed(true);
		updateRegister(pr);
	}
	
}
