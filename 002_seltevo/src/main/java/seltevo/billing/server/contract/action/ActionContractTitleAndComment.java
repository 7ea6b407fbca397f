/*
 * Loads the current contract by cid through ContractManager and exposes its title and comment as
 * attributes of a contract element. A missing contract is reported as a BGException instead of an
 * empty response.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractTitleAndComment extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractByID(cid);
        // No contract element is created unless the lookup returns a contract.
        if(contract != null)
        {
            Element contractElement = createElement(rootNode, "contract");
            contractElement.setAttribute("title", contract.getTitle());
            contractElement.setAttribute("comment", contract.getComment());
        }
        else
        {
            throw new BGException("Contract not found!");
        }
    }
}
