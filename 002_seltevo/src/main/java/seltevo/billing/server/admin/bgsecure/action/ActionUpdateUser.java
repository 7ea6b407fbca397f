/*
 * Creates or updates a user from request parameters: id 0 creates a user once
 * UserManager.checkLogin accepts the login, and a positive id loads the stored user and overwrites
 * its fields. After updateUser saves it, UserMap.initUserMap runs and the user's group ids and
 * actions are replaced, keyed by user.getID().
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserPermitionsManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

public class ActionUpdateUser extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		String login = getParameter("login");
		String name = getParameter("name");
		String email= getParameter("email");
		String descr = getParameter("descr");
		String laf = getParameter("laf");
		String pswd = getParameter("user_pswd");
		String groups = getParameter("groups");
		String actions = getParameter("actions");
		int status =  getIntParameter("status", 0);
		long contractGroups = getLongParameter("contractGroups", 0);
		String pids = getParameter("pids");
		int contractPid = getIntParameter("contractPid", 0);
		int contractCid = getIntParameter("contractCid", 0);
		String config = getParameter("config");
		
		// The contract link is all or nothing: if either contractPid or contractCid is not
		// positive, both become 0, e.g. pid 3 with cid 0 stores 0 and 0.
		if(contractPid<=0 || contractCid<=0){
			contractPid=0;
			contractCid=0;
		}
		
		// email, laf, user_pswd, pids and config may be absent; only the fields tested here are
		// required.
		if(id<0 || login==null || name==null || descr==null || groups==null || actions==null) throw new BGIllegalArgumentException();
		
		UserManager userManager = new UserManager(con);
		// The login check applies only to new users, so an existing user may keep or change its
		// login without it.
		if(id==0 && !userManager.checkLogin(login)){
			throw new BGException("Пользователь \""+login+"\" - уже существует!");
		}
		
		User user = null;
		if(id>0)
			user = userManager.getUserByID(id);
		else
			user = new User();
		
		user.setLogin(login);
		user.setName(name);
		user.setEmail(email);
		user.setDescription(descr);
		// A missing laf is stored as an empty string; otherwise it is trimmed.
		user.setLaf((laf==null ? "" : laf.trim()));
		user.setStatus(status);
		user.setContractGroups(contractGroups);
		System.out.println(getIntParameter("contractGroupsMode", 1));
		System.out.println(getParameter("contractGroupsMode"));
		user.setContractGroupsMode(getIntParameter("contractGroupsMode", 1));
		user.setPermittedContractPids(Utils.stringToIntegerList(pids));
		user.setContractPid(contractPid);
		user.setContractCid(contractCid);
		user.setConfig(config);
		// Without user_pswd the password stays as loaded, or unset for a new user.
		if(pswd!=null)
			user.setPassword(pswd);
		
		userManager.updateUser(id, user);
		
		// initUserMap runs after updateUser, so it reads the row as just saved.
		UserMap.initUserMap(con);
		
		// user.getID() is used instead of the request id, which is 0 for a new user, so groups and
		// actions go under whatever id the User holds after updateUser.
		new UserGroupManager(con).updateUserGroups(user.getID(), Utils.stringToIntegerList(groups));
		new UserPermitionsManager(con).updateUserActions(user.getID(), stringActionsToList(actions));
	}
}
