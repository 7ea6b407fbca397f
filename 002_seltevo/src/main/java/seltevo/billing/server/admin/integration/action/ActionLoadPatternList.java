/*
 * Writes the available register load patterns into the response as a list for selection.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Список шаблонов загрузки реестров.
 * 
 */
public class ActionLoadPatternList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element list = createElement(rootNode, "list");

		// Each item key is the pattern ID with ":enc" appended, so pattern 5 becomes "5:enc", and
		// the label is its title.
		for (RegisterLoadPattern pattern : getLoadPatterns())
			addListItem(list, pattern.getID() + ":enc", pattern.getTitle());
	}
}
