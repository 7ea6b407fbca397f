/*
 * Looks up one contract tariff group by the "id" request parameter through
 * ContractTariffGroupManager. It writes the group as a single contract_tariff_group element under
 * the response root, with both dates in day.month.year form.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetContractTariffGroup extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);

        // Ids of zero or below, including the -1 default for a missing parameter, and ids that
        // match no group leave the response without any element.
        if (id > 0) {
            ContractTariffGroup ctg = new ContractTariffGroupManager(con).getContractTariffGroupByID(id);

            if (ctg != null) {
                Element ctgEl = createElement(rootNode, "contract_tariff_group");

                ctgEl.setAttribute("date1", TimeUtils.format(ctg.getDate1(), "dd.MM.yyyy"));
                ctgEl.setAttribute("date2", TimeUtils.format(ctg.getDate2(), "dd.MM.yyyy"));
                ctgEl.setAttribute("tariff_group", String.valueOf(ctg.getTariffGroupID()));
                ctgEl.setAttribute("comment", ctg.getComment());
            }
        }
    }
}
