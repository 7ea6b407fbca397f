/*
 * Deletes one number resource, but only when it has no usage records. Otherwise it throws an error
 * asking for those usages to be removed first.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceDelete extends ActionBase
{	
	@Override
	public void doAction() throws SQLException, BGException
	{
		// The id stays a string and is passed unchanged to both managers, so it is never parsed as
		// a number here.
		String id = getParameter("id");			
	    if(isBlankString(id) || mid <= 0)
	    	throw new BGIllegalArgumentException();
	   	
	    // The usage check runs before the delete, so a resource with any use history is never
	    // removed by this action.
	    boolean wasUsed = new NumberResourceUseManager(con, mid).wasResourceUsed(id);
	    if(wasUsed)
	    	throw new BGException("Ресурс был использован, можно удалить только после удаления использований");
	    	    
	    new NumberResourceManager(con,mid).deleteResource(id);
	}
}
