/*
 * Adds an amount to a contract's balance limit and records that amount with a date a given number
 * of days ahead. The new limit is saved through LimitManager with the period as its last argument
 * and then published as a LimitChangedEvent. Next a row is inserted into contract_limit_period,
 * and a PaymentEvent for a placeholder payment is processed. If the contract is not found, none of
 * this happens and no error is raised.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Обновление лимита баланса выбранного договора
 *
 */
public class ActionUpdateContractLimitPeriod extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        BigDecimal limit = getBigDecimalParameter("limit", BigDecimal.ZERO);
        int period = getIntParameter("period", -1);
        String comment = getParameter("comment", "");

        // cid comes from ActionBase. A period of 0 is allowed and stores today's date in the row.
        if (cid < 1 || period < 0)
            throw new BGException("Ошибка в параметрах cid=" + cid + "; period=" + period);

        ContractManager cm = new ContractManager(con);
        Contract contract = cm.getContractByID(cid);
        LimitManager limitManager = new LimitManager(con);

        if (contract != null)
        {
            BigDecimal current_limit = contract.getBalanceLimit();

            // Example: a current limit of -100 and a limit of 50 give a new limit of -50. The
            // inserted row stores 50, the added amount, not -50.
            BigDecimal new_limit = current_limit.add(limit);
            limitManager.updateContractLimit(userID, new_limit, cid, comment, String.valueOf(period));

            // Публикуем событие изменения лимита
            BillingEventBus.publish(new LimitChangedEvent(cid, new_limit));

            // The date starts at the server's current time plus period days. Period 30, for
            // example, lands 30 days ahead, rolling over month and year as needed.
            Calendar dt = new GregorianCalendar();

            dt.add(Calendar.DAY_OF_YEAR, period);

            String query = "INSERT INTO contract_limit_period "
                    + "( uid, cid, dt, value ) "
                    + "VALUES( ?, ?, ?, ? )";

            // try-with-resources closes the statement even if the insert fails.
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, userID);
                ps.setInt(2, cid);
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(dt));
                ps.setBigDecimal(4, limit);
                ps.executeUpdate();
            }

            // Добавляем фейковое событие прихода с суммой = 0
            final Payment fakePayment = new Payment();
            // As in the plain limit update, this payment has type id -1, user id -1 and no sum. It
            // is only passed to processEvent.
            fakePayment.setContractID(cid);
            fakePayment.setPaymentTypeID(-1);
            fakePayment.setDate(new Date());
            fakePayment.setUserID(-1);

            EventProcessor.getProcessor().processEvent(con, new PaymentEvent(userID, fakePayment));
        }
    }
}
