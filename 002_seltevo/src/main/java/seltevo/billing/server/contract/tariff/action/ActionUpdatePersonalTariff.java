/*
 * Saves edits to a personal tariff from the id, pos, title, date1 and date2 request parameters.
 * After an optional closed-period check it builds a new PersonalTariff from these values and hands
 * it to the manager for update. It then publishes the same two change events as deletion does.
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
import seltevo.billing.server.script.bean.event.PersonalTariffUpdateEvent;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdatePersonalTariff extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		final int id = getIntParameter("id",-1);
		final int pos = getIntParameter("pos",0);
		final String title = getParameter("title");
		final Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		final Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

		// Unlike the get and delete actions, an id of 0 passes here; a blank title or a
		// non-positive contract id is rejected, and a missing pos defaults to 0.
		if(id<0 || cid<=0 || Utils.isBlankString(title)){
			throw new BGIllegalArgumentException();
		}

		PersonalTariffManager manager = new PersonalTariffManager(con);
		
		if(isDateCheckingEnabled("ActionUpdatePersonalTariff")){
		    PersonalTariff tariff = manager.getPersonalTariff(id);
		    Date oldDate1 = null;
		    Date oldDate2 = null;
		    
		    // If no stored tariff has this id, the old dates stay null and only the new dates take
		    // part in the check.
		    if(tariff != null) {
		        oldDate1 = TimeUtils.convertCalendarToDate(tariff.getDate1());
		        oldDate2 = TimeUtils.convertCalendarToDate(tariff.getDate2());
		    }

	        // Each stored date is checked with its replacement, start with start and end with end,
	        // and a failure stops the action before any write.
	        if (!checkDatesByClosedDate(oldDate1, TimeUtils.convertCalendarToDate(date1)) 
	                || !checkDatesByClosedDate(oldDate2, TimeUtils.convertCalendarToDate(date2))) {
	            throw new BGException("Период тарифа пересекается с закрытым периодом!");
	        }
	    }

		// The record is built only from request values and the contract id; the stored record read
		// above is not reused.
		PersonalTariff tariff = new PersonalTariff();
		tariff.setId(id);
		tariff.setContractId(cid);
		tariff.setTitle(title);
		tariff.setDate1(date1);
		tariff.setDate2(date2);
		tariff.setPos(pos);

		manager.updatePersonalTariff(tariff);
		
		BillingEventBus.publish(new TariffChangedEvent(this.cid));
		
		EventProcessor.getProcessor().addEvent(new PersonalTariffUpdateEvent(userID, cid, tariff.getId()));
	}

}
