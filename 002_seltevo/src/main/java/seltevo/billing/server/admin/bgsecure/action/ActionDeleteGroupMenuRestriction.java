/*
 * Removes one menu restriction of a group, named by the id and value request parameters, through
 * MenuRestrictManager on the action's connection.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeleteGroupMenuRestriction extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException, BGException
	{
		int id = getIntParameter( "id", -1 );
		String value = getParameter( "value", null );
		
		// Id 0 passes here, unlike the group and user delete actions; an absent id reads as -1 and
		// fails, as does a blank value.
		if ( id < 0 || Utils.isBlankString( value ) )
			throw new BGIllegalArgumentException();
		
		MenuRestrictManager mrm = new MenuRestrictManager(this.con);
		
		mrm.deleteGroupMenuRestriction( id, value);
		
		return;
	}
}
