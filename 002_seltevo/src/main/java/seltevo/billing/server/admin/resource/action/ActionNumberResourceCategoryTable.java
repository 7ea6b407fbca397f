/*
 * Renders the module's number-resource category tree into the response as nested "item" elements.
 * It rejects a non-positive mid, loads the top-level categories from the manager, and hands each
 * one to the inherited addSubcategories, which walks its descendants recursively under rootNode.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceCategoryTable extends ActionBase {	
	@Override
	public void doAction() throws SQLException, BGException {
		if(mid <= 0)
			throw new BGIllegalArgumentException();
		
		NumberResourceCategoryManager categoryManager = new NumberResourceCategoryManager(con,mid);			
		List<NumberResourceCategory> topLevelList = categoryManager.getCategoryTree();
		
		for(NumberResourceCategory category : topLevelList)
			addSubcategories(category, rootNode);
	}	
}
