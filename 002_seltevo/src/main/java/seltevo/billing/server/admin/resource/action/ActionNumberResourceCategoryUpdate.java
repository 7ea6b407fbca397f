/*
 * Saves edits to one number-resource category from request parameters. It reads id, parent_id,
 * title and comment, copies them into a NumberResourceCategory bean, and passes that bean to the
 * manager's updateCategory.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceCategoryUpdate extends ActionBase
{	
	@Override
	public void doAction() throws SQLException, BGException
	{
		// The -1 default means a request without "id" fails the id < 0 check below, so no update
		// runs for it.
		int id = getIntParameter("id",-1);
		// A missing parent_id becomes 0, and a missing comment becomes an empty string. Title has
		// no default and is not validated here.
		int parentId = getIntParameter("parent_id",0);
		String title = getParameter("title");
		String comment = getParameter("comment","");		  
	    if(id < 0 || mid < 0)
	    	throw new BGIllegalArgumentException();
	   	
	    NumberResourceCategory numberCategory = new NumberResourceCategory();
		numberCategory.setId(id);
		numberCategory.setParentId(parentId);
		numberCategory.setTitle(title);
		numberCategory.setComment(comment);
			
		new NumberResourceCategoryManager(con,mid).updateCategory(numberCategory);
	}
}
