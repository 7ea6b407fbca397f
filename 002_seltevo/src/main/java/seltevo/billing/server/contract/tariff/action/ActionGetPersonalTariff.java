/*
 * Looks up one personal tariff by the id request parameter and writes its title, formatted dates,
 * tree id and position as attributes of a single tariff element under the response root.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetPersonalTariff extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		final int id = getIntParameter("id",-1);

		// Ids below one, including the default -1, are rejected.
		if(id<=0){
			throw new BGIllegalArgumentException();
		}

		PersonalTariff tariff = new PersonalTariffManager(con).getPersonalTariff(id);

		// An unknown id is not an error; the response simply has no tariff element.
		if(tariff!=null){
			Element tariffEl = createElement(rootNode, "tariff");
			tariffEl.setAttribute("title", tariff.getTitle());
			tariffEl.setAttribute("date1", TimeUtils.formatDate(tariff.getDate1()));
			tariffEl.setAttribute("date2", TimeUtils.formatDate(tariff.getDate2()));
			tariffEl.setAttribute("tree_id", String.valueOf(tariff.getTreeId()));
			tariffEl.setAttribute("pos", String.valueOf(tariff.getPos()));
		}
	}

}
