/*
 * Lists every contract group returned by ContractGroupManager as a table row, with the id in f0,
 * the enabled flag as the text "true" or "false" in f1, and the title in f2, in the order that
 * getGroupList returns them.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

public class ActionGetContractGroupList extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		List<ContractGroup> contractGroupList = new ContractGroupManager(con).getGroupList();
		Element element;

		for (ContractGroup contractGroup : contractGroupList) {
			element = createElement(data, "row");
			element.setAttribute("f0", String.valueOf(contractGroup.getId()));
			// The flag is written as literal text rather than a number.
			element.setAttribute("f1", contractGroup.isEnabled()?"true":"false");
			element.setAttribute("f2", contractGroup.getTitle());
		}
	}
}
