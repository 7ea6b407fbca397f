/*
 * Creates or edits a contract payment, and can split a new payment across several contracts. After
 * the checks on arguments, future dates, the contract's existence and active periods, it writes
 * either one payment per distribution entry or one payment for cid. It then recalculates balances
 * for each affected contract and date and fires a PaymentEvent for each saved payment. The saved
 * ids are returned on rootNode as "ids" or "id".
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateContractPayment extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        Date date = getDateParameter("date");
        BigDecimal summa = getBigDecimalParameter("summa", BigDecimal.ZERO);
        String comment = getParameter("comment", "");
        int cid = getIntParameter("cid", -1);
        int pt = getIntParameter("pt", -1);
        String distribution = getParameter("distribution");

        // id -1, the default, or 0 means a new payment, and any positive id is an edit. cid and pt
        // must both be positive.
        if (id < -1 || date == null || cid <= 0 || pt <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        // проверяем ограничение приходов с датой
        if (setup.getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new Date(), date))
        {
            throw new BGException("Запрещены приходы с датой позднее текущей");
        }

        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractByID(cid);

        if (contract == null)
        {
            throw new BGException("Договор не найден");
        }

        // Only the exact setting 1 allows payments outside a contract's active period.
        boolean allowClosedPayment = setup.getInt("allow.closed.payment", 0) == 1;

        List<DistributeData> paymentDistribution = new ArrayList<DistributeData>();

        // The distribution is read only for new payments. For an edit it is ignored and the
        // single-payment path runs.
        if (id <= 0 && Utils.notBlankString(distribution))
        {
            for (String pair : Utils.stringToList(distribution))
            {
                // Each list item must split on ':' into exactly two tokens, for example
                // "12:100.50", and any other item is skipped silently.
                String[] tokens = pair.split("\\:");
                if (tokens.length == 2)
                {
                    int contractId = Utils.parseInt(tokens[0]);

                    DistributeData data = new DistributeData();
                    data.summa = Utils.parseBigDecimal(tokens[1], BigDecimal.ZERO);

                    // A zero or unparseable sum drops the entry. If every entry is dropped, the
                    // list stays empty and the single payment for cid with the "summa" parameter
                    // is used.
                    if (BigDecimal.ZERO.compareTo(data.summa) == 0)
                        continue;

                    paymentDistribution.add(data);
                    data.contract = contractManager.getContractByID(contractId);
                    if (data.contract == null)
                    {
                        throw new BGException("Не найден договор с кодом " + contractId);
                    }

                    if (!allowClosedPayment)
                    {
                        if (!TimeUtils.dateInRange(date, data.contract.getDateFrom(), data.contract.getDateTo()))
                        {
                            throw new BGException("Договор " + data.contract.getTitle() + " неактивен в момент платежа!");
                        }
                    }
                }
            }
        }

        if (paymentDistribution.isEmpty())
        {
            // For edits, or when no distribution item is used, the active-period check applies to cid
            // itself.
            if (!allowClosedPayment)
            {
                if (!TimeUtils.dateInRange(date, contract.getDateFrom(), contract.getDateTo()))
                {
                    throw new BGException("Договор " + contract.getTitle() + " неактивен в момент платежа!");
                }
            }
        }

        PaymentManager pm = new PaymentManager(con);

        // если редактируется платеж, проверка изменен ли месяц
        Date oldDate = null;
        // The stored date of an edited payment is kept for the closed-period check and for
        // rebalancing the month it moves from. It stays null for new payments or when no payment
        // has this id.
        if (id > 0)
        {
            Payment oldPayment = pm.getPaymentByID(id);
            if (oldPayment != null)
                oldDate = oldPayment.getPaymentDate();
        }

        // проверяем входит ли устанавливаемый период в закрытый период
        if (isDateCheckingEnabled("ActionUpdateContractPayment"))
        {
            if (!checkDatesByClosedDate("ActionUpdateContractPayment", oldDate, date))
            {
                throw new BGException("Запрещен приход с датой, попадающей в закрытый период");
            }
        }

        // Each distribution entry becomes its own payment against its own contract. On this path
        // the "summa" parameter is unused, and cid served only the existence check.
        if (id <= 0 && paymentDistribution.size() > 0)
        {
            StringBuilder ids = new StringBuilder();
            BalanceUtils bu = new BalanceUtils(con);
            for (DistributeData data : paymentDistribution)
            {
                Payment payment = new Payment();
                payment.setPaymentTypeID(pt);
                payment.setContractID(data.contract.getID());
                payment.setDate(date);
                payment.setSumma(data.summa);
                payment.setComment(comment);
                payment.setUserID(userID);
                pm.updatePayment(payment);

                if (ids.length() > 0)
                    ids.append(",");

                // The id read back after updatePayment is appended to a comma-separated list, for
                // example "501,502".
                ids.append(payment.getID());

                // The balance is recalculated inside the loop, per target contract, from the
                // payment date.
                bu.updateBalance(date, data.contract.getID());

                EventProcessor.getProcessor().processEvent(con, new PaymentEvent(userID.intValue(), payment));
            }
            rootNode.setAttribute("ids", ids.toString());
        }
        else
        {
            BalanceUtils balanceUtils = new BalanceUtils(con);

            Payment payment = new Payment();
            // The id is passed as given, so a new payment carries -1 or 0 and the saved id is read
            // back for the response.
            payment.setID(id);
            payment.setPaymentTypeID(pt);
            payment.setContractID(cid);
            payment.setDate(date);
            payment.setSumma(summa);
            payment.setComment(comment);
            payment.setUserID(userID);
            pm.updatePayment(payment);
            rootNode.setAttribute("id", String.valueOf(payment.getID()));

            // выполняем перерасчет сальдо
            balanceUtils.updateBalance(date, cid);

            // если месяц платежа изменен выполняем пересальдирование
            if (oldDate != null && TimeUtils.monthsDelta(oldDate, payment.getPaymentDate()) != 0)
            {
                balanceUtils.updateBalance(oldDate, cid);
            }

            // события
            EventProcessor.getProcessor().processEvent(con, new PaymentEvent(userID.intValue(), payment));
        }
    }

    /**
     * Holds one parsed distribution entry, made of the sum and the target contract found by its
     * id.
     */
    private static class DistributeData
    {
        public BigDecimal summa;
        public Contract contract;
    }
}
