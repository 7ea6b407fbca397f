/*
 * Sets contract cid's balance limit to the given value and publishes a LimitChangedEvent on the
 * billing event bus. It then processes a PaymentEvent built around a placeholder payment for the
 * same contract, with no sum set.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Обновление лимита баланса выбранного договора
 *
 */
public class ActionUpdateContractLimit extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        BigDecimal value = getBigDecimalParameter("value", BigDecimal.ZERO);
        String comment = getParameter("comment", "");

        // cid is the inherited field, not read from the request here. Only negative values are
        // refused, so 0 passes.
        if (cid < 0)
            throw new BGIllegalArgumentException();

        // The last argument is empty here, whereas the period-limit action passes its day count in
        // that position.
        new LimitManager(con).updateContractLimit(userID, value, cid, comment, "");

        // Публикуем событие изменения лимита
        BillingEventBus.publish(new LimitChangedEvent(cid, value));

        // Добавляем фейковое событие прихода с суммой = 0
        final Payment fakePayment = new Payment();
        fakePayment.setContractID(cid);
        // The payment gets type id -1 and user id -1 and no sum. It is not saved here, only
        // wrapped in the event passed to processEvent.
        fakePayment.setPaymentTypeID(-1);
        fakePayment.setDate(new Date());
        fakePayment.setUserID(-1);

        EventProcessor.getProcessor().processEvent(con, new PaymentEvent(userID, fakePayment));
    }
}
