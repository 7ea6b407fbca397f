/*
 * Writes the whole IP resource category tree under the root node. getCategoryTree supplies the
 * top-level categories, and ActionBase.addSubcategories is called for each of them in list order.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список категорий ресурсов
 *
 */
public class ActionIPResourceCategoryTable extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		// Only the module id is validated, because this action reads no request parameters.
		if (mid <= 0)
		{
			throw new BGIllegalArgumentException();
		}
		
		IPResourceCategoryManager manager = new IPResourceCategoryManager(con, mid);
		List<IPResourceCategory> topLevelList = manager.getCategoryTree();
		
		for (IPResourceCategory category : topLevelList)
			addSubcategories(category, rootNode);
	}	
}
