/*
 * Decides whether an administrator may run a request. It maps the request to a module action, then
 * checks that action against permission entries built from the user's own settings and from each
 * group the user belongs to. reload fills the caches from the database and from the XML files in
 * the actions directory. findAction runs first and may rewrite the module id to the kernel's "0".
 * isActionAllow then takes that id and returns null when the request passes, or a message for the
 * user when it does not. The static lookups read the single instance, so getInstance must have run
 * before them.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public final class PermitionChecker{

	
	private static Logger log = Logger.getLogger("server");
	private static PermitionChecker instance = null;
	private Setup setup;
	/**
	 * Pair taken from the user's contract pid and cid settings. isContractDisallow uses pid as the
	 * parameter id and cid as the value the contract must hold.
	 */
	public final class ParamEntry{
		public final int pid,cid;
		public ParamEntry(int pid, int cid) {
			super();
			this.pid = pid;
			this.cid = cid;
		}
	}
	
	/**
	 * Permissions of one user or one group: action markers in the form mid_actionID, a contract
	 * group bit mask with its matching mode, and the parameter ids in pids. For users only, it
	 * also holds the optional contract pair.
	 */
	public final class PermitionEntry{
		public final Set<String> actions;
		public final long contractGroups;
		public final int contractGroupsMode;
		public final List<Integer> pids;
		public final ParamEntry pairEntry;
		public PermitionEntry(final Set<String> actions, long contractGroups, int contractGroupsMode, final List<Integer> pids, ParamEntry pairEntry) {
			super();
			this.actions = actions;
			this.contractGroups = contractGroups;
			this.contractGroupsMode = contractGroupsMode;
			this.pids=pids;
			this.pairEntry=pairEntry;			
		}
	}
	
	/**
	 * Action sets by module key: "0" for the kernel, the module id as text for modules, and "p"
	 * plus the plugin UID for plugins. Reloads put into this same map, so a key from an earlier
	 * load stays until it is overwritten.
	 */
	private Map<String, ModuleActions> modulesActions = new HashMap<String, ModuleActions>(20);
	/**
	 * Module and plugin action sets, without the kernel. findAction scans them to tell an action
	 * of another module from an unknown one.
	 */
	private List<ModuleActions> actions = new ArrayList<ModuleActions>(20);
	private ModuleActions kernelActions = null;
	/**
	 * User id to the user's own entry. It is replaced together with the two maps below at the end
	 * of loadUserActions.
	 */
	private HashMap<Integer, PermitionEntry> usersPermition = new HashMap<Integer, PermitionEntry>(50);
	private HashMap<Integer, PermitionEntry> groupsPermition = new HashMap<Integer, PermitionEntry>(25);
	/**
	 * User id to the ids of the user's groups, which are keys of groupsPermition.
	 */
	private HashMap<Integer, List<Integer>> usersGroups = new HashMap<Integer, List<Integer>>(25);
	/**
	 * Module key to title, used in error messages; volatile so that the map swapped in by
	 * loadModules is seen by other threads.
	 */
	private volatile HashMap<String, String> modules = new HashMap<String, String>();
	
	/**
	 * Loads everything at once, so the instance is filled when getInstance first returns it.
	 */
	private PermitionChecker(Setup setup) {
		this.setup = setup;
		this.reload();		
	}
	
	/**
	 * Creates the instance on the first call only; the Setup given on later calls is ignored.
	 */
	public static final PermitionChecker getInstance(Setup setup) {
		if (instance == null) {
			instance = new PermitionChecker(setup);
		}
		return instance;
	}
	
	/**
	 * Returns null for a user id that was not in the last load.
	 */
	public static final PermitionEntry getUserPermition(int userId) {
		return instance.usersPermition.get(userId);
		
	}
	
	/**
	 * Builds a new list on each call, so callers may add to it without changing the cached
	 * entries. A group id with no loaded entry adds null.
	 */
	public static List<PermitionEntry> getGroupsPermissions(int userId) {
		List<PermitionEntry> result = new ArrayList<PermitionEntry>();
		for (Integer groupId : instance.usersGroups.get(userId)) {
			PermitionEntry entry = instance.groupsPermition.get(groupId);
			result.add(entry);
		}
		return result;
	}

	/**
	 * Runs the three loaders in order on one pooled connection, which is closed in finally. An
	 * exception that escapes one step is printed and skips the steps after it.
	 */
	public void reload() {
		synchronized (this) {
			 Connection con = setup.getDBConnectionFromPool();
			 try {
				 loadModulesActions(con);
				 loadUserActions(con);
				 loadModules(con);

			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 finally{
				 ServerUtils.closeConnection(con);
			 }
		}
	}

	@SuppressWarnings("unchecked")
	private void loadUserActions(Connection con) {

		// Built in locals and assigned at the end, so an exception part way through leaves the
		// previous maps in use.
		HashMap<Integer, PermitionEntry> usersPermition = new HashMap<Integer, PermitionEntry>(50);
		HashMap<Integer, PermitionEntry> groupsPermition = new HashMap<Integer, PermitionEntry>(25);
		HashMap<Integer, List<Integer>> usersGroups = new HashMap<Integer, List<Integer>>(25);
		
		 
		 GroupManager groupManager = new GroupManager(con);
		 List<Group> groupList = groupManager.getGroupList();
		 GroupPermitionsManager gpm = new GroupPermitionsManager(con);
		 UserPermitionsManager upm = new UserPermitionsManager(con);
		 UserGroupManager userGroupManager = new UserGroupManager(con);
		 for (Group group : groupList) {
			 List<BGSAction> groupActions = gpm.getGroupActions(group.getId());
			 Set<String> groupActionsMarkers = new HashSet<String>(groupActions.size());
			 for (BGSAction action : groupActions) {
				 // The marker for mid 5 and action id 3 is "5_3", the same form isActionAllow
				 // builds from mid and the ModuleAction id.
				 groupActionsMarkers.add(action.mid+"_"+action.actionID);
			 }
			 groupsPermition.put(group.getId(), new PermitionEntry(groupActionsMarkers,group.getContractGroups(), group.getContractGroupsMode(),group.getPermittedContractPids(), null));
		 }
		 	
		  List<User> userList =  new UserManager(con).getUserList();
		  for (User user : userList) {
			  List<BGSAction> userActions = upm.getUserActions(user.getID());
			  Set<String> userActionsMarkers = new HashSet<String>(userActions.size());
				 for (BGSAction action : userActions) {
					 userActionsMarkers.add(action.mid+"_"+action.actionID);
				 }
				 
				 int pid = user.getContractPid();
				 int cid = user.getContractCid();
				 ParamEntry paramEntry;
				 // A pair is kept only when both values are positive; otherwise the contract pair
				 // check is skipped for this user.
				 if(pid>0 && cid>0){
					 paramEntry = new ParamEntry(pid, cid);
				 }else{
					 paramEntry=null;
				 }
				 
				 usersPermition.put(user.getID(), new PermitionEntry(userActionsMarkers,user.getContractGroups(), user.getContractGroupsMode(), 
						 user.getPermittedContractPids(), paramEntry));
				 usersGroups.put(user.getID(), userGroupManager.getUserGroups(user.getID()));
		  }	
		  this.usersPermition = usersPermition;
		  this.usersGroups = usersGroups;
		  this.groupsPermition = groupsPermition;
	}


	private void loadModulesActions(Connection con) {

		// Only the module and plugin list is rebuilt here; kernelActions and modulesActions are
		// updated in place.
		List<ModuleActions> actions = new ArrayList<ModuleActions>(20);
		// Relative path, resolved against the server process's working directory.
		File actionsCatalog = new File("actions");
		if (!( actionsCatalog.exists() && actionsCatalog.isDirectory() )) {
			 log.error("Catalog BGBillingServer/actions not found!");
		}else{
		 ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
		 // Each XML file gives one action set. An error in one file is logged, and the remaining
		 // files are still read.
		 for (File file : actionsCatalog.listFiles()) {
			 if (file.isDirectory()) {
				 continue;
			 }
			 try {
			 	
				String name = file.getName();
				if (name.endsWith(".xml")) {
						int pos = name.lastIndexOf(".");
						if (pos >= 0) {
							name = name.substring(0, pos);
						}
						FileInputStream fis = new FileInputStream(file);
						Document doc;
						try {
							doc = XMLUtils.parseDoc(fis);
						} finally {
							fis.close();
						}
						ModuleActions actions2 = new ModuleActions(doc);						
							
						// Kernel actions go under "0" and stay out of the list, so findAction's
						// scan of other modules skips them.
						if(name.equals("kernel")) {
							modulesActions.put("0",actions2);
							kernelActions = actions2;
							log.debug("load module actions for kernel");
						}else{							
							// A name that is not a loaded plugin is looked up as modules. The same
							// action set is stored under the id of every module getModules returns
							// for it; for example, modules 3 and 7 would both map to it.
							BGPluginServer plugin =  BGPluginManagerServer.getManager_2().getPlugin(name);							
							if (plugin==null) {
								actions.add(actions2);
								for (BGModule module : msu.getModules(name)) {
									modulesActions.put(String.valueOf(module.getId()), actions2);
									log.debug("load module actions for module "+name+" (mid="+module.getId()+")");
								}
							} else {
								modulesActions.put("p"+plugin.getPluginUID(), actions2);
								actions.add(actions2);
								log.debug("load module actions for plugin "+name);
							}
						}
						
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
		 	}
		  }
		 this.actions = actions;
	}	
			

	
	

	/**
	 * Looks first in the set for midRef, then in the kernel set; a kernel match sets midRef to "0"
	 * so the permission check uses kernel markers. It throws when the mid is unknown and the
	 * kernel has no match, or when only another module's set has the action. It returns null when
	 * no set matches.
	 */
	public ModuleAction findAction(final HttpServletRequest request, AtomicReference<String> midRef, int userID) throws BaseException {
		String mid = midRef.get();
		ModuleAction result = null;		
		ModuleActions actions = this.modulesActions.get(String.valueOf(mid));
		if (actions == null) {
			result = this.kernelActions.findAction(request);
			if (result == null) {
				throw new BaseException("Проверка действий: модуль c кодом mid="+mid+" не найден.");
			}
			midRef.set("0");
		} else {
				result = actions.findAction(request);
				if (result == null) {
					result = this.kernelActions.findAction(request);
					if (result == null) {
						// The action exists under a different module, so it is reported instead of
						// returned as null.
						for (ModuleActions ma : this.actions) {
							if (ma.findAction(request) != null) {
								throw new BaseException("Проверка действий: действие для модуля \""+this.modules.get(mid)+"\" не найдено.");
							}
						}
					}else {
						midRef.set("0");
					}
				}
		}
		return result;
	}
	
	
	
	/**
	 * Same lookup as the request version, reading parameters from a map.
	 */
	public ModuleAction findAction(Map<String, String> requestMap, AtomicReference<String> midRef, int userID) throws BaseException {
		String mid = midRef.get();
		ModuleAction result = null;		
		ModuleActions actions = this.modulesActions.get(String.valueOf(mid));
		if (actions == null) {
			result = this.kernelActions.findAction(requestMap);
			if (result == null) {
				throw new BaseException("Проверка действий: модуль c кодом mid="+mid+" не найден.");
			}
			midRef.set("0");
		} else {
				result = actions.findAction(requestMap);
				if (result == null) {
					result = this.kernelActions.findAction(requestMap);
					if (result == null) {
						for (ModuleActions ma : this.actions) {
							if (ma.findAction(requestMap) != null) {
								throw new BaseException("Проверка действий: действие для модуля \""+this.modules.get(mid)+"\" не найдено.");
							}
						}
					}else {
						midRef.set("0");
					}
				}
		}
		return result;
	}
	

	
	/**
	 * Returns the contract's group bit mask, or null when no row has that id or the query fails. A
	 * null makes isActionAllow skip both contract checks.
	 */
	private Long getContractGroups(Connection con, int cid){
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT gr FROM contract WHERE id="+cid);
			try{				
				if( rs.next() ){
					return rs.getLong(1);
				}
			} finally {
				st.close();
			}
		} catch(SQLException ex){
			ex.printStackTrace();
		}	
		return null;
	}
	
	
	/**
	 * True when the contract has no list parameter row with the given pid and value; a query error
	 * also counts as disallowed.
	 */
	private boolean isContractDisallow(Connection con, int cid, int pid, int val){
		try{
			PreparedStatement  ps = con.prepareStatement("SELECT cid FROM contract_parameter_type_8 WHERE cid=? AND pid=? AND val=?");
			try {
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			ps.setInt(3, val);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){					
				return false;				
			} else {
				return true;
			}
			} finally {
				ps.close();
			}
		} catch (SQLException ex){
			ex.printStackTrace();
			return true;
		}
	}
	

	
	/**
	 * Action names that edit contract parameters; only these trigger the per-parameter check in
	 * isActionAllow.
	 */
	private static final Set<String> parameterActionSet = new HashSet<String>();
	
	static{		
		parameterActionSet.add("UpdateParameterType1");
		parameterActionSet.add("UpdateAddressInfo");
		parameterActionSet.add("UpdateEmailInfo");
		parameterActionSet.add("UpdateServiceInfo");
		parameterActionSet.add("UpdateParameterType5");
		parameterActionSet.add("UpdateParameterType6");
		parameterActionSet.add("UpdateListParam");
		parameterActionSet.add("UpdateParameterType8");
	}
	


	/**
	 * Checks in this order and returns the first refusal message: the user's contract pair, the
	 * action marker, the contract groups, then parameter editing. Returns null when all of them
	 * pass.
	 */
	public String isActionAllow(HttpServletRequest req, Connection con, String mid,  ModuleAction mAction, int userId, int cid) {
		String action = mid+"_"+mAction.getID();
		List<PermitionEntry> permissions;
		boolean contractAllowed = false;
		boolean allow = false;
		boolean parameterAllowed = false;
		
		Long contractGroups;
		if (cid > 0) {
			contractGroups = getContractGroups(con, cid);
		} else {
			contractGroups = null;
		}
		
		// Falls back to -1, which turns off the parameter check below.
		int pid = Utils.parseInt(req.getParameter("pid"), -1);
		
			
		PermitionEntry userPermition = getUserPermition(userId);
		permissions = getGroupsPermissions(userId);
		// The user's own entry is checked after the group entries.
		permissions.add(userPermition);
		
		// Runs only when the contract row exists and the user has a pair. The contract must then
		// hold the pair's value in that list parameter.
		if (contractGroups != null && userPermition.pairEntry != null) {
			if (isContractDisallow(con, cid, userPermition.pairEntry.pid, userPermition.pairEntry.cid)) {
				return "Вы не можете работать с этим договором!";
			}
		}

		// One entry holding the marker is enough.
		for (PermitionEntry entry : permissions) {
			if(entry.actions.contains(action)){
				allow = true;
				break;
			}
		}

		if (!allow) {
			return "Действие \""+this.modules.get(mid)+": "+mAction.getTitle()+"\" запрещено!";
		}
		
		
		// The contract group check runs unless bgsecure.action.cid.check is 0 or less; the default
		// is 1.
		boolean cidCheck = setup.getInt("bgsecure.action.cid.check", 1) > 0;
		if (contractGroups != null && cidCheck) {
			
			for (PermitionEntry entry : permissions) {
				// One matching entry is enough. Mask 0 with mode 0 allows any contract, and mask 0
				// with mode above 0 allows only contracts with gr 0. Mask 6 with mode above 0
				// needs all its bits: gr 7 gives 7&6=6 and passes, while gr 2 gives 2 and fails.
				// With mode 0 or less any shared bit is enough, so gr 2 passes. Mask 0 with a
				// negative mode matches nothing.
				if ((entry.contractGroups == 0 && entry.contractGroupsMode > 0 && contractGroups.longValue() == 0)||
					(entry.contractGroups == 0 && entry.contractGroupsMode == 0)||
					(entry.contractGroups != 0 && entry.contractGroupsMode > 0 && ((contractGroups & entry.contractGroups) == entry.contractGroups)) ||
					(entry.contractGroups != 0 && entry.contractGroupsMode <= 0 && ((contractGroups & entry.contractGroups) != 0))) {
						contractAllowed = true;
						break;
					} 
					
			}

			if (!contractAllowed) {
				return "Вы не можете работать с этим договором!";
			}
		}
			
			
		
		//Запрет на редактирование хотя бы одного из параметров
		if(parameterActionSet.contains(req.getParameter("action")) && pid>0){
			// Editing is allowed if any entry has an empty pids list or does not list this pid. It
			// is refused only when every entry lists it.
			for (PermitionEntry entry : permissions) {
				if(entry.pids.isEmpty() || !entry.pids.contains(pid)){
					parameterAllowed = true;
					break;
				}
			}	
			
			if(!parameterAllowed){
				return "Вы не можете редактировать этот параметр!";
			}else{
				return null;
			}
		}
		return null;
	}
	

	/**
	 * Same checks as the request version, reading action and pid from the map.
	 */
	@SuppressWarnings("unchecked")
	public String isActionAllow(Map<String, String> requestMap, Connection con, String mid,  ModuleAction mAction, int userId, int cid) {
		String action = mid+"_"+mAction.getID();
		List<PermitionEntry> permissions;
		boolean contractAllowed = false;
		boolean allow = false;
		boolean parameterAllowed = false;
		
		Long contractGroups;
		if (cid > 0) {
			contractGroups = getContractGroups(con, cid);
		} else {
			contractGroups = null;
		}
		
		int pid = Utils.parseInt(requestMap.get("pid"), -1);
		
			
		PermitionEntry userPermition = getUserPermition(userId);
		permissions = getGroupsPermissions(userId);
		permissions.add(userPermition);
		
		if (contractGroups != null && userPermition.pairEntry != null) {
			if (isContractDisallow(con, cid, userPermition.pairEntry.pid, userPermition.pairEntry.cid)) {
				return "Вы не можете работать с этим договором!";
			}
		}

		for (PermitionEntry entry : permissions) {
			if(entry.actions.contains(action)){
				allow = true;
				break;
			}
		}

		if (!allow) {
			return "Действие \""+this.modules.get(mid)+": "+mAction.getTitle()+"\" запрещено!";
		}
		
		
		boolean cidCheck = setup.getInt("bgsecure.action.cid.check", 1) > 0;
		if (contractGroups != null && cidCheck) {
			
			for (PermitionEntry entry : permissions) {
				if ((entry.contractGroups == 0 && entry.contractGroupsMode > 0 && contractGroups.longValue() == 0)||
					(entry.contractGroups == 0 && entry.contractGroupsMode == 0)||
					(entry.contractGroups != 0 && entry.contractGroupsMode > 0 && ((contractGroups & entry.contractGroups) == entry.contractGroups)) ||
					(entry.contractGroups != 0 && entry.contractGroupsMode <= 0 && ((contractGroups & entry.contractGroups) != 0))) {
						contractAllowed = true;
						break;
					} 
					
			}

			if (!contractAllowed) {
				return "Вы не можете работать с этим договором!";
			}
		}
			
			
		
		//Запрет на редактирование хотя бы одного из параметров
		if(parameterActionSet.contains(requestMap.get("action")) && pid>0){
			for (PermitionEntry entry : permissions) {
				if(entry.pids.isEmpty() || !entry.pids.contains(pid)){
					parameterAllowed = true;
					break;
				}
			}	
			
			if(!parameterAllowed){
				return "Вы не можете редактировать этот параметр!";
			}else{
				return null;
			}
		}
		return null;
	}


	/**
	 * Titles for error messages: "0" is the kernel and "p" plus a UID is a plugin. The map is
	 * replaced only after a full load, so a failed query keeps the previous titles.
	 */
	public void loadModules(Connection con) {
		Statement st;
		try {
			st = con.createStatement();		
			try {
			ResultSet rs = st.executeQuery("SELECT id, title FROM module");
			HashMap<String, String> modules = new HashMap<String, String>();
			modules.put("0", "Основной модуль");
			while (rs.next()) {
				// Keys are the module id as text, matching the mid strings used as keys in
				// modulesActions.
				modules.put(rs.getString(1), rs.getString(2));
			}
			for (BGPluginBase plugin : BGPluginManagerServer.getManager_2().getPluginsMap().values())
			{
				if (plugin instanceof BGPluginServer) {
					// Plugin keys match the "p" plus UID keys used in modulesActions.
					modules.put("p"+((BGPluginServer)plugin).getPluginUID(), "Плагин "+plugin.getName());
				}
			}
			this.modules = modules;
			} finally {
				st.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
