/*
 * Saves a group's title and comment from the request through GroupManager.updateGroup and echoes
 * the group's id back as an id attribute on the response root.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGroup extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		String title = getParameter("title");
		String comment = getParameter("comment", "");
		
		// Id 0 passes here, while the delete and get actions require a positive id; a blank title
		// is rejected.
		if(id<0 || Utils.isBlankString(title)) throw new BGIllegalArgumentException();
		
		Group group = new Group();
		group.setId(id);
		group.setTitle(title);
		group.setComment(comment);
		
		new GroupManager(con).updateGroup(group);
		// The id is read from the Group object after updateGroup runs, not from the request.
		rootNode.setAttribute("id", String.valueOf(group.getId()));
		
	}
}
