/*
 * Creates or edits a charge on a contract. After validating the parameters, it refuses three kinds
 * of date: future dates unless allow.future.charge is nonzero, dates outside the contract's period
 * unless allow.closed.charge is 1, and, when date checking is on for this action, old or new dates
 * in a closed period. It then saves the charge, returns its id on rootNode and recalculates the
 * balance for the new date. If the charge moved to another month, it recalculates the old date
 * too, and finally adds a ChargeEvent.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Charge;
import seltevo.billing.server.contract.bean.ChargeManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.script.bean.event.ChargeEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Обновление расхода
 */
public class ActionUpdateContractCharge extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        Date date = getDateParameter("date");
        BigDecimal summa = getBigDecimalParameter("summa", BigDecimal.ZERO);
        String comment = getParameter("comment", "");
        int cid = getIntParameter("cid", -1);
        int pt = getIntParameter("pt", -1);

        // An id of -1 means a new charge. Any id below -1, a missing date, or a non-positive
        // contract id or charge type pt is rejected.
        if (id < -1 || date == null || cid <= 0 || pt <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        // если разрешение на расходы в будущем равно 0 и текущая дата меньше
        // даты расхода
        if (setup.getInt("allow.future.charge", 0) == 0 && TimeUtils.dateBefore(new Date(), date))
        {
            throw new BGException("Запрещены расходы с датой позднее текущей");
        }

        // проверка на то, что расход будет произведен во время действия договора
        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractByID(cid);
        if (contract == null)
            throw new BGException("Договор не найден");

        // Only the exact value 1 lifts the contract period check. A setting of 2, for example,
        // still enforces it.
        boolean allowClosedCharge = setup.getInt("allow.closed.charge", 0) == 1;

        if (allowClosedCharge == false && !TimeUtils.dateInRange(date, contract.getDateFrom(), contract.getDateTo()))
        {
            throw new BGException("Договор не активен в текущий момент");
        }
       
        ChargeManager chargeManager = new ChargeManager(con);

        Date oldDate = null;

        // oldDate stays null for new charges and for ids with no stored charge. In that case the
        // closed-period check is given only the new date.
        if (id>0)
        {
        	Charge oldCharge = chargeManager.getChargeByID(id);
        	if (oldCharge != null)
        		oldDate = oldCharge.getChargeDate();
        }
        
        if (isDateCheckingEnabled("ActionUpdateContractCharge"))
        	if (!checkDatesByClosedDate( oldDate, date))
        		throw new BGException("Запрещен расход с датой, попадающей в закрытый период");
        
        // добавление/редактирование расхода
        Charge charge = new Charge();
        charge.setID(id);
        charge.setChargeTypeID(pt);
        charge.setContractID(cid);
        charge.setChargeDate(date);
        charge.setSumma(summa);
        charge.setComment(comment);
        charge.setUserID(userID);

        chargeManager.updateCharge(charge);

        // The id is read from the charge after updateCharge, so the reply carries the id the
        // charge holds once saved.
        rootNode.setAttribute("id", String.valueOf(charge.getID()));
        
        BalanceUtils bu = new BalanceUtils(con);
        bu.updateBalance(date, cid);
        
        // A second recalculation runs only when the charge crossed months, for example from March
        // to April. Within one month, the first call already covered it.
        if (oldDate != null && TimeUtils.monthsDelta(oldDate, charge.getChargeDate()) != 0)
        	bu.updateBalance(oldDate, cid);

        // Добавляем событие расхода
        EventProcessor.getProcessor().addEvent(new ChargeEvent(userID, charge));
    }
}
