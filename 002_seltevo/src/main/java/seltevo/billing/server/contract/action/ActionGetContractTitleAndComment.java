/*
 * Reads the contract named by the "cid" parameter through ContractManager and returns its title
 * and comment as two attributes of one contract element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение названия и комментария договора.
 *
 */
public class ActionGetContractTitleAndComment extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int cid = getIntParameter("cid", -1);
        // A missing or non-positive cid, or a contract that is not found, gives an empty response
        // rather than an error.
        if (cid > 0) {
            ContractManager contractManager = new ContractManager(con);
            Contract contract = contractManager.getContractByID(cid);

            if (contract != null) {
                Element contractElement = createElement(rootNode, "contract");
                contractElement.setAttribute("title", contract.getTitle());
                contractElement.setAttribute("comment", contract.getComment());
            }
        }
    }
}
