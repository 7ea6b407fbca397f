/*
 * Moves money from contract cid to one or more other contracts on a given date. The request and
 * the settings are checked first, along with each contract's existence and whether it is active on
 * that date. Then each distribution entry creates a transfer-type payment on the target and a
 * charge of the same amount on cid. The target's balance is then recalculated and a PaymentEvent
 * is raised. The source balance is recalculated once after all entries, and the ids of the created
 * payments are returned in the ids attribute, separated by commas.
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

/**
 * Перенос средств с договора на другой договор
 */
public class ActionContractBalanceTransfer extends ActionBase
{
	/**
	 * One transfer target: the amount to move and the contract receiving it.
	 */
	private static class DistributeData
	{
		public BigDecimal summa;
		public Contract contract;
	}

	@Override
	public void doAction() throws SQLException, BGException
	{
		cid = getIntParameter("cid", -1);
		final Date date = getDateParameter("date");
		String distribution = getParameter("distribution");

		if(cid <= 0 || date == null)
			throw new BGIllegalArgumentException();

		// Unless allow.future.payment is non-zero, a transfer date after the current moment is
		// refused.
		if(setup.getInt("allow.future.payment", 0) == 0 && TimeUtils.dateBefore(new Date(), date))
			throw new BGException("Запрещены приходы с датой позднее текущей");

		// Both type ids must be configured; the default 0 means unset and stops the action.
		final int paymentTransferType = setup.getInt("transfer.payment.type", 0);
		final int chargeTransferType = setup.getInt("transfer.charge.type", 0);

		if(paymentTransferType == 0 || chargeTransferType == 0)
			throw new BGException("В настройках не задан тип расхода и прихода для переноса (transfer.payment.type и transfer.charge.type)!");

		final ContractManager contractManager = new ContractManager(con);
		final Contract contract = contractManager.getContractByID(cid);
		if(contract == null)
			throw new BGException("Договор не найден");

		// The source contract must be active on the transfer date, checked against its from and to
		// dates.
		if(!TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(contract.getDateFrom()), TimeUtils.convertDateToCalendar(contract.getDateTo())))
			throw new BGException(new StringBuilder("Договор ").append(contract.getTitle()).append(" неактивен в момент платежа!").toString());

		final List<DistributeData> paymentDistribution = new ArrayList<DistributeData>();

		if(Utils.notBlankString(distribution))
		{
			// Each entry has the form contractId:amount. Entries that do not split into exactly
			// two tokens are ignored, and an unparsable amount becomes zero. An unknown or
			// inactive target aborts the action before any payment or charge is written.
			for(String pair : Utils.stringToList(distribution))
			{
				final String[] tokens = pair.split("\\:");
				if(tokens.length == 2)
				{
					final int contractId = Utils.parseInt(tokens[0]);
					DistributeData data = new DistributeData();
					data.summa = Utils.parseBigDecimal(tokens[1], BigDecimal.ZERO);
					paymentDistribution.add(data);
					data.contract = contractManager.getContractByID(contractId);
					if(data.contract == null)
						throw new BGException(new StringBuilder("Не найден договор с кодом ").append(contractId).toString());
					if(!TimeUtils.dateInRange(TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(data.contract.getDateFrom()), TimeUtils.convertDateToCalendar(data.contract.getDateTo())))
						throw new BGException(new StringBuilder("Договор ").append(data.contract.getTitle()).append(" неактивен в момент платежа!").toString());
				}
			}
		}

		final PaymentManager pm = new PaymentManager(con);
		final ChargeManager cm = new ChargeManager(con);

		// With no usable entries, nothing is written and no ids attribute is set.
		if(paymentDistribution.size() > 0)
		{
			// процесс переноса
			final StringBuilder ids = new StringBuilder();
			for(DistributeData data : paymentDistribution)
			{
				final Payment payment = new Payment();
				payment.setPaymentTypeID(paymentTransferType);
				payment.setContractID(data.contract.getID());
				payment.setDate(date);
				payment.setSumma(data.summa);
				payment.setComment("Перенос средств с супердоговора");
				payment.setUserID(userID);
				pm.updatePayment(payment);

				// Collects the payment's id, read after updatePayment, for the response.
				if(ids.length() > 0)
					ids.append(",");
				ids.append(payment.getID());

				// The charge on the source mirrors the payment, with the same date and amount.
				final Charge charge = new Charge();
				charge.setChargeTypeID(chargeTransferType);
				charge.setContractID(cid);
				charge.setChargeDate(date);
				charge.setSumma(data.summa);
				charge.setComment(new StringBuilder("Средства перенесены на субдоговор ").append(data.contract.getTitle()).toString());
				charge.setUserID(userID);
				cm.updateCharge(charge);

				// The target's balance is recalculated for each entry, before the event for its
				// payment is raised.
				BalanceUtils bu = new BalanceUtils(con);
				bu.updateBalance(date, data.contract.getID());

				EventProcessor.getProcessor().processEvent(con, new PaymentEvent(userID.intValue(), payment));
			}

			// The source balance is recalculated once, after all charges on it exist.
			BalanceUtils bu = new BalanceUtils(con);
			bu.updateBalance(date, cid);

			rootNode.setAttribute("ids", ids.toString());
		}
	}
}
