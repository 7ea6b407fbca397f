/*
 * Replaces the phone list of a phone-type contract parameter. Five numbered groups of phone,
 * format and comment request parameters are collected into one value. PhoneUtils recomputes its
 * phones field from setup and pid. After the before-change veto, the parameter is updated or
 * deleted, then the contract comment is regenerated and a changed event is queued.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.PhoneUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractPhoneParamValue;
import seltevo.billing.server.script.bean.event.ContractParamBeforeChangeEvent;
import seltevo.billing.server.script.bean.event.ContractParamChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;

/**
 * Обновить информацию о телефонном параметре
 */
public class ActionUpdatePhoneInfo
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int pid = getIntParameter("pid", -1);
		boolean updateFlag = false;

		ContractPhoneParamValue value = new ContractPhoneParamValue(); 
		// i runs from 1 to 5, reading phone1 to phone5 with their matching format and comment
		// names. Every slot is added, even an empty one.
		for (int i = 1; i < 6; i++)
		{
			PhoneParamItem item = new PhoneParamItem();
			String phone = getParameter("phone" + i);
			item.setPhone( phone );
			item.setFormat( getParameter("format" + i));
			item.setComment( getParameter("comment" + i));

			// Only a phone of exactly 11 characters counts. If none of the five has that length,
			// the whole parameter is deleted rather than updated.
			if (phone != null && phone.length() == 11)
				updateFlag = true;

			value.addPhoneItem( item );
		}
		
		// The phones value is set before logging and before the event is built, so both see it.
		value.setPhones( PhoneUtils.getPhones( setup, pid, value ) );

		// cid is not read from the request here but comes from the base class.
		log.info( "ActionUpdatePhoneInfo: pid=" + pid + "; cid=" + cid + "; value=" + value );

		ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userID, cid, pid, value );
		EventProcessor.getProcessor().processEvent( con, checkEvent );
		if( notBlankString( checkEvent.getError() ) )
			throw new BGException( checkEvent.getError() );
		
		if( updateFlag )
			new ContractParameterManager( con ).updatePhoneParam( cid, pid, value, userID );
		else
			new ContractParameterManager( con ).deletePhoneParam( cid, pid, userID );
		
		// передадим управление подсистеме шаблонов комментариев
		(new CommentPatternManager( con )).updateContractComment( cid );
		EventProcessor.getProcessor().addEvent( new ContractParamChangedEvent( userID, cid, pid, value ) );
	}
}
