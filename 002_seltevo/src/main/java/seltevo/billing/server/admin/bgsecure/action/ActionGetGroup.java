/*
 * Writes one group's settings into a group element under the response root: its title, contract
 * groups, contract-groups mode, permitted contract pids and its action list. Group fields come
 * from GroupManager and actions from GroupPermitionsManager, both read by the same positive id.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		
		if(id<=0) throw new BGIllegalArgumentException();
		
		Element groupEl = createElement(rootNode, "group");
		
		Group group = new GroupManager(con).getGroupByID(id);
		groupEl.setAttribute("title",group.getTitle());
		// The long contract-groups value goes through Utils.maskToEnum so it fits in a single
		// string attribute.
		groupEl.setAttribute("contractGroups", Utils.maskToEnum(group.getContractGroups()));
		groupEl.setAttribute("contractGroupsMode", String.valueOf(group.getContractGroupsMode()));
		// The list of permitted pids is joined into one attribute string by Utils.listToString.
		groupEl.setAttribute("pids", Utils.listToString(group.getPermittedContractPids()));
		
		GroupPermitionsManager manager = new GroupPermitionsManager(con);
		// actionsListToString, from ActionBase, flattens the action list into the single actions
		// attribute.
		String actions = actionsListToString(manager.getGroupActions(id));
		groupEl.setAttribute("actions",actions);
	}
}
