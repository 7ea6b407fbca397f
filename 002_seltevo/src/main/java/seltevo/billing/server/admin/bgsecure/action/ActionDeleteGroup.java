/*
 * Deletes the group whose positive id comes from the request: it first calls updateGroupActions
 * with a null action list, then deletes the group row, both on the action's connection con.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		
		if(id<=0) throw new BGIllegalArgumentException();
		
		// An absent id defaults to -1 and is rejected with 0 above, so neither manager is reached
		// without a real id.
		new GroupPermitionsManager(con).updateGroupActions(id, null);
		new GroupManager(con).deleteGroup(id);
	}
}
