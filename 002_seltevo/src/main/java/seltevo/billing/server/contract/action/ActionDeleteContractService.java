/*
 * Deletes one contract service by id after an optional closed-period check and a script event,
 * then announces the change on the billing event bus. Negative ids and unknown services end the
 * action without any effect.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ServicesChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.script.bean.event.BeforeServiceDeleteEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;

public class ActionDeleteContractService extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		if( id > -1 )
		{
			ContractServiceManager csm = new ContractServiceManager(con);
			ContractService contractService = csm.getContractServiceByID(id);
			if( contractService != null )
			{
				// Both the start and the end date are checked, so a service with either bound
				// inside a closed period is refused.
				if( isDateCheckingEnabled( "ActionDeleteContractService" ) && ( !checkDatesByClosedDate( contractService.getDateFrom(), null ) || !checkDatesByClosedDate( contractService.getDateTo(), null ) ) )
				{
					throw new BGException( "Период услуги пересекается с закрытым периодом!" );
				}
				// processEvent runs on the open connection before the row is deleted, so handlers
				// can still find the service; an exception thrown here stops the deletion.
				EventProcessor.getProcessor().processEvent( con, new BeforeServiceDeleteEvent(userID, contractService) );
				
				csm.deleteContractService( id );
				
				// ServicesChangedEvent is published for cid, the contract of this request, only
				// after a successful delete.
				BillingEventBus.publish(new ServicesChangedEvent(cid));
			}
		}
	}
}
