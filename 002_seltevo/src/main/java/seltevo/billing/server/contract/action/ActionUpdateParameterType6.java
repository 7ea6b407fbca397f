/*
 * Sets or removes a date-type contract parameter. A before-change event can veto the change first.
 * A parsed date is then stored and a null date deletes the stored one. Afterwards the contract
 * comment is regenerated and a changed event carrying the date or null is queued.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.script.bean.event.ContractParamBeforeChangeEvent;
import seltevo.billing.server.script.bean.event.ContractParamChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateParameterType6
    extends ActionBase
{
    @Override
	public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);
        int pid = getIntParameter("pid", -1);
        // A null date here is later taken as the request to delete the parameter.
        Date value = getDateParameter("value");

		if (cid != -1 && pid != -1)
		{
			// The veto runs before any write and also receives the null value for deletions.
			ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
			EventProcessor.getProcessor().processEvent( con, checkEvent );
			if( notBlankString( checkEvent.getError() ) )
				throw new BGException( checkEvent.getError() );
			
			ContractParameterManager contractParameterManager = new ContractParameterManager(con);

			if( value != null )
				contractParameterManager.setDateParam(cid, pid, value, userID);
			else
				contractParameterManager.deleteDateParam(cid, pid, userID);
			
			// Передадим управление подсистеме шаблонов комментариев
    		(new CommentPatternManager( con )).updateContractComment( cid );
		}
		else
		{
			throw new BGException("Ошибка параметров");
		}
		// Reached only when both ids were given, because the else branch throws.
		EventProcessor.getProcessor().addEvent( new ContractParamChangedEvent( userID, cid, pid, value ) );
    }
}
