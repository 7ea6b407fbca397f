/*
 * Reports a group's menu restrictions as a table/data element with one row per map entry, each
 * giving the menu id and a hide flag of 1 or 0.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

public class ActionGroupMenuRestriction extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException, BGException
	{
		int id = getIntParameter( "id", -1 );
		// A negative or absent id returns with an empty response instead of throwing, unlike the
		// delete and update actions.
		if ( id < 0 )
			return;
		
		MenuRestrictManager mrm = new MenuRestrictManager(this.con);
		
		Map<String,Boolean> restrictions;
		
		restrictions = mrm.getMenuRestrictionsForGroup( id );
		
		Element table = createElement( this.rootNode, "table" );
	
		Element data = createElement(table, "data");
		{
			for (Map.Entry<String, Boolean> entry : restrictions.entrySet())
			{
				Element row = createElement( data, "row" );
				
				row.setAttribute( "menu_id", entry.getKey() );
				// The Boolean value maps to text, e.g. true gives hide="1".
				row.setAttribute( "hide", entry.getValue() ? "1" : "0" );
			}
		}
	}
}
