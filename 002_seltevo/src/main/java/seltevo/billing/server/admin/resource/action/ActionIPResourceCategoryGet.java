/*
 * Returns one IP resource category by id as a "category" element with id and title attributes and
 * a "comment" child whose content is filled by stringToLines.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.IPResourceCategory;
import seltevo.billing.server.admin.resource.bean.IPResourceCategoryManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о конкретной категории
 *
 */
public class ActionIPResourceCategoryGet extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		int id = getIntParameter("id", 0);

		// Both the module id and the category id must be positive.
		if (mid <= 0 || id <= 0)
		{
			throw new BGIllegalArgumentException();
		}
		
		IPResourceCategory category = new IPResourceCategoryManager(con, mid).getCategory(id);
		
		// An unknown id produces an empty response rather than an error.
		if (category != null)
		{	
			Element categoryEl = createElement(rootNode, "category");
			categoryEl.setAttribute("id", String.valueOf(category.getId()));
			categoryEl.setAttribute("title", category.getTitle());
		
			Element commentEl = createElement(categoryEl, "comment");
			stringToLines(commentEl, category.getComment());
		}
	}	
}
