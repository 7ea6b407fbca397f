/*
 * Lists the additional actions open to this user on the current contract by sending a
 * GetAdditionalActionListEvent to the event processor. The list that handlers leave on the event
 * is written into the response root.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.GetAdditionalActionListEvent;

import java.sql.SQLException;

/**
 * Список дополнительных действий по договору
 */
public class ActionAdditionalActionList extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userID, cid);
		
		EventProcessor.getProcessor().processEvent(con, event);
		
		buildList(rootNode, event.getActionList());
	}

}
