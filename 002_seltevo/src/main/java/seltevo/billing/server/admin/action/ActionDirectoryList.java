/*
 * Returns payment or charge types as list items, chosen by the dir parameter. Both kinds load
 * through PaymentAndChargeTypeManager. The plain names pass a null filter and the unedit_ names
 * pass 1, and the manager decides what that filter means. Any other dir, or none, gives an empty
 * list element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.IdTitle;

public class ActionDirectoryList extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // The "" default keeps equals from being called on null when dir is missing. An empty dir
        // matches no branch.
        String dir = getParameter("dir", "");
        Element list = createElement(rootNode, "list");

        PaymentAndChargeTypeManager ctm = new PaymentAndChargeTypeManager(con);

        // Each branch returns once its items are added, so at most one set of items fills the
        // list.
        if (dir.equals("contract_payment_types")) {
            List<IdTitle> map = ctm.getPaymentTypes(null);
            for (IdTitle entry : map) {
                addListItem(list, entry.getId(), entry.getTitle());
            }
            return;
        }

        if (dir.equals("contract_charge_types")) {
            List<IdTitle> map = ctm.getChargeTypes(null);
            for (IdTitle entry : map) {
                addListItem(list, entry.getId(), entry.getTitle());
            }
            return;
        }

        if (dir.equals("unedit_contract_payment_types")) {
            List<IdTitle> map = ctm.getPaymentTypes(1);
            for (IdTitle entry : map) {
                addListItem(list, entry.getId(), entry.getTitle());
            }
            return;
        }

        if (dir.equals("unedit_contract_charge_types")) {
            List<IdTitle> map = ctm.getChargeTypes(1);
            for (IdTitle entry : map) {
                addListItem(list, entry.getId(), entry.getTitle());
            }
            return;
        }
    }
}
