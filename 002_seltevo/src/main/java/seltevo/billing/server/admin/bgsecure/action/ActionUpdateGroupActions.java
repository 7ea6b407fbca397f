/*
 * Replaces a group's permitted actions and its contract-access settings: the actions text is
 * parsed by stringActionsToList and stored through GroupPermitionsManager, then GroupManager
 * stores the groups value, contract-groups mode and permitted pids.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.BGSAction;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGroupActions extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		
		int id = getIntParameter("id", -1);
		String actions = getParameter("actions");
		long groups = getLongParameter("groups", -1);
		List<Integer> permPids = Utils.stringToIntegerList(getParameter("pids"));
		
		// groups defaults to -1, so an absent value fails along with any negative one; an empty
		// actions string is still accepted, since only null is rejected.
		if(id<=0 || actions==null || groups<0) throw new BGIllegalArgumentException();
		
		List<BGSAction> actionList = stringActionsToList(actions);
		GroupPermitionsManager manager = new GroupPermitionsManager(con);
		manager.updateGroupActions(id, actionList);
		
		// contractGroupsMode defaults to 1 when the request omits it.
		new GroupManager(con).updateGroupPermitions(id, groups, getIntParameter("contractGroupsMode",1), permPids);
	}
}
