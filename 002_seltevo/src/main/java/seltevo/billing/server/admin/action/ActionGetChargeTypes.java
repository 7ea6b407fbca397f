/*
 * Lists charge types from PaymentAndChargeTypeManager as "el" elements with id and title under a
 * "chargeTypes" element, optionally narrowed by a flag.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.IdTitle;

/**
 * Действие выбора типов начислений.
 */
public class ActionGetChargeTypes extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		PaymentAndChargeTypeManager ctm = new PaymentAndChargeTypeManager(con);
		int flag = getIntParameter("flag", -1);

		Element ptNode = createElement(rootNode, "chargeTypes");

		// The default flag of -1 is replaced by null, and any other value, including 0, is passed
		// as given.
		List<IdTitle> chargeTypes = ctm.getChargeTypes(flag != -1 ? flag : null);
		for(IdTitle entry : chargeTypes) {
			Element el = createElement(ptNode, "el");
			el.setAttribute("id", String.valueOf(entry.getId()));
			el.setAttribute("title", entry.getTitle());
		}
	}
}
