/*
 * Returns one number resource category by id as a "category" element with id and title attributes
 * and a "comment" child filled by stringToLines. An unknown id yields an empty response.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategory;
import seltevo.billing.server.admin.resource.bean.NumberResourceCategoryManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о конкретной категории
 *
 */
public class ActionNumberResourceCategoryGet extends ActionBase {
	
	public void doAction() throws SQLException, BGException {

		int id = getIntParameter("id", 0);

		// Both the module id and the category id must be positive, so a missing id, which defaults
		// to 0, is rejected.
		if (mid <= 0 || id <= 0)
			throw new BGIllegalArgumentException();
		
		NumberResourceCategory packCategory = new NumberResourceCategoryManager(con, mid).getCategory(id);
		
		if (packCategory != null)
		{	
			Element packCategoryEl = createElement(rootNode, "category");
			packCategoryEl.setAttribute("id", String.valueOf(packCategory.getId()));
			packCategoryEl.setAttribute("title", packCategory.getTitle());
		
			Element commentEl = createElement(packCategoryEl, "comment");
			// The comment text is split into line elements under commentEl by stringToLines.
			stringToLines(commentEl, packCategory.getComment());
		}
	}	
}
