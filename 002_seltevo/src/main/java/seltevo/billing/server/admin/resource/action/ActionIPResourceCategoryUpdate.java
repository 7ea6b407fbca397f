/*
 * Overwrites the id, parent, title and comment of an IP resource category, taken from request
 * parameters, through IPResourceCategoryManager.updateCategory.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Изменение полей категории IP-ресурсов
 *
 */
public class ActionIPResourceCategoryUpdate extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		// The id defaults to -1, so a missing id is rejected. An id of 0 passes the check.
		int id = getIntParameter("id", -1);
		// An absent parent_id is sent as 0.
		int parentId = getIntParameter("parent_id", 0);
		String title = getParameter("title");
		// The comment defaults to an empty string, while the title is passed on exactly as
		// received.
		String comment = getParameter("comment","");
				
		// Only negative values are rejected here, so a module id of 0 is accepted.
		if (id < 0 || mid < 0)
		{
			throw new BGIllegalArgumentException();
		}
		
		IPResourceCategory numberCategory = new IPResourceCategory();
		numberCategory.setId(id);
		numberCategory.setParentId(parentId);
		numberCategory.setTitle(title);
		numberCategory.setComment(comment);
		
		IPResourceCategoryManager categoryManager = new IPResourceCategoryManager(con, mid);
		categoryManager.updateCategory(numberCategory);

	}	
}
