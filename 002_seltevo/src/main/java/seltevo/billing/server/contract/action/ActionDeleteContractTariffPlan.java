/*
 * Deletes one tariff plan binding of a contract, then sends two notifications: a
 * TariffChangedEvent on the billing event bus and a ContractTariffDeleteEvent queued with the
 * script event processor. A missing id is rejected up front with BGIllegalArgumentException. An
 * optional closed-period check over both bounds runs before the delete.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.script.bean.event.ContractTariffDeleteEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteContractTariffPlan extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		
		// Only the default -1 is rejected here; other negative values pass through to the manager.
		if( id == -1 )
			throw new BGIllegalArgumentException();

		ContractTariffManager man = new ContractTariffManager( con );
		// With checking on, a binding that cannot be loaded skips the check but is still passed to
		// the delete.
		if( isDateCheckingEnabled( "ActionDeleteContractTariffPlan" ) )
		{
			ContractTariff tar = man.getContractTariffByID( id );
			if( tar != null )
			{
				Date date1 = TimeUtils.convertCalendarToDate( tar.getDate1() );
				Date date2 = TimeUtils.convertCalendarToDate( tar.getDate2() );
				if( !checkDatesByClosedDate( date1, null ) || !checkDatesByClosedDate( date2, null ) )
				{
					throw new BGException( "Период тарифа пересекается с закрытым периодом!" );
				}       
			}
		}
		man.deleteContractTariff( id );
		
		// Both notifications are sent only after deleteContractTariff returns, so a failing delete
		// sends neither.
		BillingEventBus.publish(new TariffChangedEvent(cid));
		
		// The event is queued with addEvent after the delete and carries only userID, cid and the
		// deleted id, not the loaded tariff.
		EventProcessor.getProcessor().addEvent( new ContractTariffDeleteEvent(userID, cid, id) );
	}
}
