/*
 * Deletes the user whose id comes from the request through UserManager; an absent id defaults to
 * -1 and, like 0 or any negative id, is rejected before any database call.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteUser extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		
		if(id<=0) throw new BGIllegalArgumentException();
		
		new UserManager(con).deleteUser(id);
	}

}
