/*
 * Implements a template for moving resources into another category. It validates "ids",
 * "category_id" and mid, then calls changeResourceCategory on the manager that the concrete
 * subclass returns from getResourceManager.
 */
package seltevo.billing.server.admin.resource.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.bean.ResourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public abstract class ActionResourceCategoryChange extends ActionBase
{	
	@Override
	public void doAction() throws SQLException, BGException
	{		
		String ids = getParameter("ids");		
		// A missing category_id becomes 0, and 0 passes the categoryId < 0 check.
		int categoryId = getIntParameter("category_id",0);
		
		if(mid <= 0 || categoryId < 0 || isBlankString(ids))
			throw new BGIllegalArgumentException();
			    	    
		ResourceManager<?> categoryManager = getResourceManager();
		categoryManager.changeResourceCategory(ids, categoryId);
	}
	
	protected abstract ResourceManager<?> getResourceManager();
}
