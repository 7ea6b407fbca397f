/*
 * Lists payment types from PaymentAndChargeTypeManager as "el" elements with id and title under a
 * "paymentTypes" element.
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
 * Действие выбора типов платежей.
 */
public class ActionGetPaymentTypes extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// Unlike the charge type lookup, the flag defaults to 0 and is always passed as an int,
		// never as null.
		int flag = getIntParameter("flag", 0);
		PaymentAndChargeTypeManager ctm = new PaymentAndChargeTypeManager(con);
		
		Element ptNode = createElement(rootNode, "paymentTypes");
		
		List<IdTitle> paymentTypes = ctm.getPaymentTypes(flag);
		for(IdTitle entry : paymentTypes) {
			Element el = createElement(ptNode, "el");
			el.setAttribute("id", String.valueOf(entry.getId()));
			el.setAttribute("title", entry.getTitle());
		}
	}
	
}
