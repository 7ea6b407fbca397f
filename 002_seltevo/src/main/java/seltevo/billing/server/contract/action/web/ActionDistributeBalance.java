/*
 * Moves free funds of a contract onto its subcontracts and shows the page for it. doAction
 * computes the parent's free amount into debt. When commit is positive it reads one amount per
 * subcontract, checks them all, then writes a charge on the parent and a payment on each
 * subcontract with a positive amount. setDataForXslt and setDataToRequest later read cm, bu and
 * debt, so they depend on doAction having set them.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Charge;
import seltevo.billing.server.contract.bean.ChargeManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionDistributeBalance extends ActionBase {

    /**
     * Both are created in doAction and reused by the data methods; the early returns that leave
     * them null never reach setData.
     */
    private ContractManager cm = null;
    private BalanceUtils bu = null;

    /**
     * Free amount of the parent contract; after a committed transfer it is lowered by the moved
     * total.
     */
    private BigDecimal debt;

    @Override
    public void doAction() throws SQLException, BGException {
        // A missing or non-positive contract ID ends the action with a parameter error and builds
        // no data.
        if (cid <= 0) {
            setWebParamsError();
            return;
        }

        cm = new ContractManager(con);

        Contract contract = cm.getContractByID(cid);
        if (contract == null) {
            setWebErrorMessage("Договор с кодом " + cid + " не найден!");
            return;
        }

        bu = new BalanceUtils(con);
        // Balance mode 0 takes the saldo and any other mode the balance, both as of now;
        // subcontracts follow the same rule.
        if (contract.getBalanceMode() == 0)
            debt = bu.getSaldo(new Date(), contract.getID());
        else
            debt = bu.getBalance(new Date(), contract.getID());

        int commit = getIntParameter("commit", 0);
        if (commit > 0) {
            Date date = new Date();
            BigDecimal summa = BigDecimal.ZERO;

            List<Payment> payments = new ArrayList<Payment>();
            List<Charge> charges = new ArrayList<Charge>();

            int paymentTransferType = setup.getInt("transfer.payment.type", 0);
            int chargeTransferType = setup.getInt("transfer.charge.type", 0);

            // A zero for either transfer type stops before any amount is read, still showing the
            // free amount with the error text.
            if (paymentTransferType == 0 || chargeTransferType == 0) {
                Element free = createElement(rootNode, "free");
                free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
                this.dataMap.put("error", "Не заданы настройки переноса средств. Обратитесь к администрации.");
                this.setWebErrorMessage("Не заданы настройки переноса средств. Обратитесь к администрации.");

                setData();
                return;
            }

            for (Contract contract1 : cm.getSubContracts(cid, 1)) {
                // Each amount comes from a request parameter named after the subcontract ID, so
                // subcontract 17 reads parameter "17"; a missing one counts as zero.
                BigDecimal sumToMove = getBigDecimalParameter(String.valueOf(contract1.getID()), BigDecimal.ZERO);

                // The running total grows before the checks. With debt 100 and amounts 60 then 50,
                // the total reaches 110 on the second subcontract and the whole request is
                // rejected; records are only collected in lists so far, so nothing is written.
                summa = summa.add(sumToMove);
                if (summa.compareTo(debt) > 0) {
                    Element free = createElement(rootNode, "free");
                    free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
                    this.dataMap.put("error", "Введенные суммы превышают свободные средства супердоговора!");
                    this.setWebErrorMessage("Введенные суммы превышают свободные средства супердоговора!");

                    setData();
                    return;
                }
                else if (sumToMove.compareTo(BigDecimal.ZERO) < 0) {
                    Element free = createElement(rootNode, "free");
                    free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));
                    this.dataMap.put("error", "Введенная сумма меньше нуля!");
                    this.setWebErrorMessage("Введенная сумма меньше нуля!");

                    setData();
                    return;
                }
                else if (sumToMove.compareTo(BigDecimal.ZERO) > 0) {
                    Payment p = new Payment();
                    p.setContractID(contract1.getID());
                    p.setDate(date);
                    p.setUserID(-1);
                    p.setPaymentTypeID(paymentTransferType);
                    p.setSumma(sumToMove);
                    p.setComment("Перенос средств с супердоговора");
                    payments.add(p);

                    Charge superCharge = new Charge();
                    superCharge.setChargeDate(date);
                    superCharge.setChargeTypeID(chargeTransferType);
                    superCharge.setContractID(cid);
                    superCharge.setUserID(-1);
                    superCharge.setSumma(sumToMove);
                    superCharge.setComment("Перенос средств на субдоговор " + contract1.getTitle() + " ( " + contract1.getComment() + " )");
                    charges.add(superCharge);
                }
            }

            // начисления супердоговора
            ChargeManager chargeManager = new ChargeManager(con);
            for (Charge c : charges) {
                chargeManager.updateCharge(c);
            }
            // The parent balance is recalculated once, after all of its charges are stored and
            // before any payment is written.
            bu.updateBalance(date, cid);

            // платежи субдоговоров
            PaymentManager paymentManager = new PaymentManager(con);
            for (Payment p : payments) {
                paymentManager.updatePayment(p);
                // Each subcontract balance is recalculated right after its own payment is stored.
                bu.updateBalance(date, p.getContractID());
            }

            // With debt 100 and 60 moved, the page shows 40 as still free.
            debt = debt.subtract(summa);

            setData();
            return;
        }

        setData();
    }

    /**
     * Adds one sub element holding the subcontract's cid, title, comment and formatted current
     * amount.
     */
    private void addContract(Contract contract, Element data) {

        Element e = createElement(data, "sub");
        e.setAttribute("cid", String.valueOf(contract.getID()));
        e.setAttribute("title", contract.getTitle());
        e.setAttribute("comment", contract.getComment());
        if (contract.getBalanceMode() == 0)
            e.setAttribute("debt", Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getID())));
        else
            e.setAttribute("debt", Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getID())));
    }

    protected void setDataForXslt() {

        Element table = createElement(rootNode, "subs");

        // Subcontracts are queried afresh, so after a commit their amounts include the payments
        // just stored.
        for (Contract contract : cm.getSubContracts(cid, 1)) {
            addContract(contract, table);
        }

        Element free = createElement(rootNode, "free");
        free.setAttribute("amount", Utils.formatBigDecimalSumm(debt));

    }

    protected void setDataToRequest() {

        List<String[]> list = new ArrayList<String[]>();
        for (Contract contract : cm.getSubContracts(cid, 1)) {
            // Entry layout: ID, title, comment, then formatted current amount.
            String[] array = new String[4];
            array[0] = String.valueOf(contract.getID());
            array[1] = contract.getTitle();
            array[2] = contract.getComment();
            if (contract.getBalanceMode() == 0)
                array[3] = Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getID()));
            else
                array[3] = Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getID()));
            list.add(array);
        }
        this.dataMap.put("subs", list);
        this.dataMap.put("freeAmoun", Utils.formatBigDecimalSumm(debt));

    }

}
