/*
 * Reverses a processed register. For a charge register it deletes each charge and refreshes that
 * contract's balance. For a payment register it deletes all its payments in one batch, then raises
 * a deletion event and refreshes the balance for each payment. In both cases the links from items
 * to balance entries are cleared and the register is marked not processed.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItem;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ChargeManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentDeletedEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Откат зачислений и списаний из реестра.
 * 
 */
public class ActionRollBackRegister extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);

		if (id < 0)
			throw new BGIllegalArgumentException();

		RegisterManager regm = new RegisterManager(con);
		RegisterItemManager itemm = new RegisterItemManager(con);
		BalanceUtils cu = new BalanceUtils(con);

		Register pr = regm.getRegisterByID(id);

		if (pr != null)
		{
			// Only processed registers have balance entries to undo, so any other register is
			// refused.
			if (!pr.isProcessed())
				throw new BGMessageException("Невозможно откатить непроведенный реестр!");

			// The manager type depends on the register type and is cast back at each use.
			Object manager = null;
			List<Integer> ids = new ArrayList<>();

			//Проверяем тип реестра: 1 - списания, иначе зачисления
			if (pr.getRegisterType() == Register.CHARGE_REGISTER)
				manager = new ChargeManager(con);
			else
				manager = new PaymentManager(con);

			//Удаление зачислений или списаний
			for (RegisterItem item : itemm.getRegisterItems(pr))
			{
				// Charges are deleted one at a time, while payment ids are collected for one batch
				// deletion after the loop.
				if (pr.getRegisterType() == Register.CHARGE_REGISTER)
					((ChargeManager) manager).deleteCharge(item.getBalanceItemID());
				else
					ids.add(item.getBalanceItemID());

				// Setting the item's link to 0 and saving it breaks the item's tie to the deleted
				// balance entry.
				item.setBalanceItemID(0);
				itemm.updateRegisterItem(pr, item);

				if (pr.getRegisterType() == Register.CHARGE_REGISTER)
				{
					// The balance is recalculated from the item's date, or from the register date
					// when the item has no date.
					Date date = item.getDate();
					cu.updateBalance(date != null ? date : pr.getDate(), item.getContractID());
				}
			}

			if (pr.getRegisterType() == Register.PAYMENT_REGISTER)
			{
				String idList = Utils.listToString(ids);

				// The payments are read before they are deleted so that their dates and contracts
				// remain available for the events and balance updates below.
				List<Payment> payments = ((PaymentManager) manager).getPaymentsById(idList);

				((PaymentManager) manager).deletePaymentsById(idList);

				for (Payment payment : payments)
				{
					// Each deleted payment raises a PaymentDeletedEvent built with 0 and the
					// payment object.
					EventProcessor.getProcessor().addEvent(new PaymentDeletedEvent(0, payment));
					cu.updateBalance(payment.getPaymentDate(), payment.getContractID());
				}
			}

			// The register is saved as unprocessed only after every item has been rolled back, so
			// it can then be processed again or deleted.
			pr.setProcessed(false);
			regm.updateRegister(pr);
		}
	}
}
