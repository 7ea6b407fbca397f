/*
 * Sets or clears a text-type contract parameter after up to two checks. If the parameter's
 * preferences hold a script, that script validates the value through a ValidateTextParamEvent.
 * Next, the before-change event lets listeners veto the change. A blank value then deletes the
 * stored string, and any other value stores it. Finally, the contract comment is regenerated and a
 * changed event is queued.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.ScriptMachine;
import seltevo.billing.server.script.bean.event.ContractParamBeforeChangeEvent;
import seltevo.billing.server.script.bean.event.ContractParamChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.ValidateTextParamEvent;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;

/**
 * Обновить параметр типа текст/телефон
 */
public class ActionUpdateParameterType1
    extends ActionBase
{
    @Override
	public void doAction() throws SQLException, BGException
    {
	    int pid = getIntParameter("pid", -1);
	    String value = getParameter("value");
	    
		// cid is not read from the request here; it comes from the base class. A null value fails
		// this check, while an empty value passes and later deletes the parameter.
		if (cid != -1 && pid != -1 && value != null)
		{
			ContractParameterPref pref = new ContractParameterPrefManager(con).getContractParameterPref( pid );
			
			if( notBlankString( pref.getScript() ) )
			{
				// The Function is built in place with id 0 and a title naming the pid, to wrap the
				// preference script for the ScriptMachine.
				Function function = new Function();
				function.setId( 0 );
				function.setTitle( "Validate param " + pid );
				function.setScript( pref.getScript() );
				
				ValidateTextParamEvent event = new ValidateTextParamEvent( cid, value );

				ScriptMachine machine = new ScriptMachine( new ScriptInstance( function ) );
				// The script reports failure by setting an error on the event. A non-blank error
				// stops the action before the before-change event is raised.
				machine.runScript( setup, event, true );
				
				if( notBlankString( event.getError() ) )
					throw new BGException( "Ошибка валидации: " + event.getError() );
			}

			ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
			EventProcessor.getProcessor().processEvent( con, checkEvent );
			if( notBlankString( checkEvent.getError() ) )
				throw new BGException( checkEvent.getError() );
			
			ContractParameterManager contractParameterManager = new ContractParameterManager(con);
			// A value that isBlankString accepts deletes the parameter rather than storing it.
			if (isBlankString( value ))
				contractParameterManager.deleteStringParam(cid, pid, userID);
			else
				contractParameterManager.setStringParam(cid, pid, value, userID);

	    	// передадим управление подсистеме шаблонов комментариев
    		(new CommentPatternManager( con )).updateContractComment( cid );
    		EventProcessor.getProcessor().addEvent( new ContractParamChangedEvent( userID, cid, pid, value ) );
		}
		else
		{
			throw new BGException("Ошибка параметров");
		}
    }
}
