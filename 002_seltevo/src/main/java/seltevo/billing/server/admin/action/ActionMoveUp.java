/*
 * Rejects a missing or negative id (the default is -1), then passes the id to the inherited
 * moveParam with the constant 2.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

public class ActionMoveUp extends ActionBase 
{
	@Override
    public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id",-1);
		if (id<0) throw new BGException("Недостаточно параметров для выполнения запроса");
		
		moveParam(id, 2);
	}
}
