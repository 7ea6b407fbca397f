/*
 * Sets or removes a list-type contract parameter. First, a before-change event is run
 * synchronously and can veto the change with an error text. Only after that is the value written
 * or deleted. Then the contract comment is regenerated and a changed event is queued.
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

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Обновить параметр типа список
 */
public class ActionUpdateListParam
	extends ActionBase 
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int pid = getIntParameter("pid", -1);
		int cid = getIntParameter("cid", -1);
		int value = getIntParameter("value", -1);

		// The request is rejected when either id is missing. Both ids must be supplied to pass
		// this check.
		if (pid < 0 || cid < 0)
			throw new BGIllegalArgumentException();

		// processEvent gets the connection and runs before anything is written. A listener's error
		// text aborts the action as a BGException carrying that text.
		ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
		EventProcessor.getProcessor().processEvent( con, checkEvent );
		if( notBlankString( checkEvent.getError() ) )
			throw new BGException( checkEvent.getError() );

		// Any negative value, including the -1 default when value is absent, deletes the parameter
		// instead of setting it.
		if( value > -1 )
			new ContractParameterManager( con ).setListParam( cid, pid, value, userID );
		else
			new ContractParameterManager( con ).deleteListParam( cid, pid, userID );

		// передадим управление подсистеме шаблонов комментариев
		(new CommentPatternManager( con )).updateContractComment( cid );
		// Unlike processEvent above, addEvent takes no connection and runs after the write. The
		// event carries the value as sent, so -1 marks a deletion.
		EventProcessor.getProcessor().addEvent( new ContractParamChangedEvent( userID, cid, pid, value ) );
	}
}
