/*
 * Builds a user element for one user: profile fields, group ids, permitted actions, contract-group
 * settings and the linked contract, plus a separate config element passed to stringToLines. Data
 * is gathered from UserManager, UserGroupManager, UserPermitionsManager and, only when a contract
 * id is set, ContractManager, all on the action's connection. If no user is found, the user
 * element gets no attributes and no config element is created.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.BGSAction;
import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserPermitionsManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetUser extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		
		if(id<=0) throw new BGIllegalArgumentException();
		
		UserGroupManager userGroupManager = new UserGroupManager(con);
		Element userEl = createElement(rootNode, "user");
		
		// The action list is read before the user lookup, so it is fetched even when the user then
		// turns out not to exist.
		List<BGSAction> actionList = new UserPermitionsManager(con).getUserActions(id);
		
		User user = new UserManager(con).getUserByID(id);
		if(user!=null){
			userEl.setAttribute("login", user.getLogin());
			userEl.setAttribute("name", user.getName());
			userEl.setAttribute("email", user.getEmail());
			userEl.setAttribute("descr", user.getDescription());
			userEl.setAttribute("laf", user.getLaf());
			// Group ids are looked up by the id stored in the loaded user and joined into one
			// string.
			userEl.setAttribute("groups",Utils.listToString(userGroupManager.getUserGroups(user.getID())));
			userEl.setAttribute("actions",actionsListToString(actionList));
			userEl.setAttribute("status", String.valueOf(user.getStatus()));
			userEl.setAttribute("contractGroups", Utils.maskToEnum(user.getContractGroups()));
			userEl.setAttribute("contractGroupsMode", String.valueOf(user.getContractGroupsMode()));
			userEl.setAttribute("pids", Utils.listToString(user.getPermittedContractPids()));
			userEl.setAttribute("contractPid", String.valueOf(user.getContractPid()));
			
			Contract c;
			// A contract is looked up only for a positive cid; otherwise, or when the lookup
			// returns null, contractTitle is an empty string while contractCid still carries the
			// raw value.
			if(user.getContractCid()>0)
				c = new ContractManager(con).getContractByID(user.getContractCid());
			else
				c = null;
			userEl.setAttribute("contractTitle", ((c!=null) ? c.getTitle() : ""));
			userEl.setAttribute("contractCid", String.valueOf(user.getContractCid()));
			
			// config is created under rootNode, beside user rather than inside it, and is handed
			// to stringToLines together with the user's config text.
			Element config = createElement(rootNode, "config");
			stringToLines(config, user.getConfig());
		}
	}
}
