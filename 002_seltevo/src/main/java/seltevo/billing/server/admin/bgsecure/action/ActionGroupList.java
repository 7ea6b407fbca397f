/*
 * Lists groups: buildList, from ActionBase, writes the list returned by GroupManager.getGroupList
 * under the response root node.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.sql.SQLException;

public class ActionGroupList extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		buildList(rootNode, new GroupManager(con).getGroupList());
	}
	
}
