package ru.seltevo.bgbilling.kernel.contract.status.server.service;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.SQLException;
import java.util.Date;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.status.common.WSContractStatusMonitor;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Веб-сервис статусов договоров (endpoint ContractStatusMonitor в module.xml ядра). Статус
 * устанавливается, как действием contract.status ContractStatusChange, с проверкой закрытого
 * периода по ключу ActionContractStatusChange.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.status.common.WSContractStatusMonitor" )
public class WSContractStatusMonitorImpl
	extends AbstractService
	implements WSContractStatusMonitor
{
	@Override
	public void changeContractStatus( int[] cids, int statusId, Date dateFrom, Date dateTo, String comment )
		throws BGException
	{
		if( cids == null || statusId < 0 || dateFrom == null )
		{
			throw new BGIllegalArgumentException();
		}
		if( dateTo != null && !TimeUtils.dateBeforeOrEq( dateFrom, dateTo ) )
		{
			throw new BGException( "Некорректно указан период!" );
		}

		Setup setup = Setup.getSetup();
		if( setup.isDateCheckingEnabled( "ActionContractStatusChange", mid )
			&& (!setup.checkDatesByClosedDate( null, dateFrom ) || !setup.checkDatesByClosedDate( null, dateTo )) )
		{
			throw new BGException( "Устанавливаемый статус пересекается с закрытым периодом!" );
		}

		ContractStatusManager statusManager = new ContractStatusManager( con );
		try
		{
			for( int cid : cids )
			{
				if( cid <= 0 )
				{
					continue;
				}
				ContractStatus status = new ContractStatus();
				status.setContractId( cid );
				status.setStatus( statusId );
				status.setFromDate( dateFrom );
				status.setToDate( dateTo );
				status.setComment( comment != null ? comment : "" );
				statusManager.changeStatus( status, userId );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
