/*
 * Deletes the personal tariff named by the id request parameter. It loads the record, optionally
 * checks its dates against the closed period, and removes its tariff tree, the contract_tree_link
 * rows for that tree and the record itself. It then announces the change. An id with no record
 * deletes nothing and sends no events.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PersonalTariffDeleteEvent;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeletePersonalTariff extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		final int id = getIntParameter("id",-1);

		// Zero, negative or absent ids (the default is -1) are rejected before any database
		// access.
		if(id<=0){
			throw new BGIllegalArgumentException();
		}

		PersonalTariffManager manager = new PersonalTariffManager(con);

		PersonalTariff tariff = manager.getPersonalTariff(id);

		if(tariff!=null){
			
			// Both stored dates go through checkDatesByClosedDate with null as the second
			// argument, and a failure of either throws before anything is removed.
			if (isDateCheckingEnabled("ActionDeletePersonalTariff")) {
                Date date1 = TimeUtils.convertCalendarToDate(tariff.getDate1());
                Date date2 = TimeUtils.convertCalendarToDate(tariff.getDate2());
                
                if (!checkDatesByClosedDate(date1, null) || !checkDatesByClosedDate(date2, null)) {
                    throw new BGException("Период тарифа пересекается с закрытым периодом!");
                }
            }
			
			String error = new TariffTreeBuilder(con).deleteTree(tariff.getTreeId());

			// A non-blank message from deleteTree aborts the action, so the links and the tariff
			// record stay in place.
			if(notBlankString(error)){
				throw new BGException(error);
			}

			String query = "DELETE FROM contract_tree_link WHERE tree_id=?";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, tariff.getTreeId());
				ps.executeUpdate();
			}

			manager.deletePersonalTariff(id);
			
			// Events follow all three deletions: one on the bus for the contract, one to the
			// script event processor.
			BillingEventBus.publish(new TariffChangedEvent(this.cid));
			
			EventProcessor.getProcessor().addEvent(new PersonalTariffDeleteEvent(userID, cid, id));
		}
	}

}
