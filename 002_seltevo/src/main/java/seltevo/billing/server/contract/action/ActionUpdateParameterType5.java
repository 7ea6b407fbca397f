/*
 * Sets a flag-type contract parameter to true or false. A before-change event can first veto the
 * change. After the write, the contract comment is regenerated and a changed event is queued.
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

public class ActionUpdateParameterType5
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int cid = getIntParameter("cid", -1);
		int pid = getIntParameter("pid", -1);
		// Only the exact text "1" yields true. "true", "0" or an absent value all yield false.
		boolean value = getParameter("value", "").equals("1");

		if (cid != -1 && pid != -1)
		{
			ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
			EventProcessor.getProcessor().processEvent( con, checkEvent );
			if( notBlankString( checkEvent.getError() ) )
				throw new BGException( checkEvent.getError() );
			
			ContractParameterManager cpu = new ContractParameterManager(con);
			// Unlike the other parameter types there is no delete branch: the flag is written
			// every time, even when false.
			cpu.setFlagParam(cid, pid, value, userID);

			// Передадим управление подсистеме шаблонов комментариев
    		(new CommentPatternManager( con )).updateContractComment( cid );	
		}
		else
		{
			throw new BGException("Ошибка параметров");
		}
		// Reached only on the success path, since the else branch throws.
		EventProcessor.getProcessor().addEvent( new ContractParamChangedEvent( userID, cid, pid, value ) );
	}
}
