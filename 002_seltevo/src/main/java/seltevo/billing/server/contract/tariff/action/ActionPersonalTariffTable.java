/*
 * Lists every personal tariff of the current contract as row elements inside table/data, one row
 * per tariff with its id, tree id, title, period and position.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionPersonalTariffTable extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// A contract id of zero or less is rejected before any element is created.
		if(cid<=0){
			throw new BGIllegalArgumentException();
		}
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		List<PersonalTariff> list = new PersonalTariffManager(con).getPersonalTariffList(cid);

		// An empty list still leaves the table and data elements in the response, with no rows.
		for(PersonalTariff tariff : list){
			Element row = createElement(data, "row");
			row.setAttribute("id", String.valueOf(tariff.getId()));
			row.setAttribute("tree_id", String.valueOf(tariff.getTreeId()));
			row.setAttribute("title", tariff.getTitle());
			// The two dates are combined into one period string.
			row.setAttribute("period", TimeUtils.formatPeriod(tariff.getDate1(), tariff.getDate2()));
			row.setAttribute("pos", String.valueOf(tariff.getPos()));

		}
	}
	
}
