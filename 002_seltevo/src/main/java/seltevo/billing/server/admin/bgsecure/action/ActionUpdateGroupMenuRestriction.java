/*
 * Adds or replaces one menu restriction of a group: for an edit, the restriction named by
 * old_value is deleted first, then menu_id is added with its hide flag.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGroupMenuRestriction extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException, BGException
	{
		int id = getIntParameter( "id", -1 );
		String menu_id = getParameter( "menu_id", "" );
		boolean hide = getBooleanParameter( "hide", false );
		// new defaults to true, so a request without it only adds; when it reads false and
		// old_value is absent, the delete receives null.
		boolean isNew = getBooleanParameter( "new", true );
		String oldValue = getParameter( "old_value", null );
		
		
		// menu_id defaults to an empty string, so an absent one is blank and rejected; id 0
		// passes.
		if ( id < 0 || Utils.isBlankString( menu_id ) )
			throw new BGIllegalArgumentException();
		
		MenuRestrictManager msm = new MenuRestrictManager(this.con);
		
		if ( !isNew )
			msm.deleteGroupMenuRestriction( id, oldValue );
		
		msm.addGroupMenuRestriction( id, menu_id, hide );
		
		return;
	}
}
