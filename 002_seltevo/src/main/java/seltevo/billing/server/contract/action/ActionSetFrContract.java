/*
 * Sets the owning firm id of contract cid to the pfid request value. This happens only when cid is
 * positive and pfid is at least 0, so firm 0 is accepted.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

/**
 * Изменение фирмы-владельца.
 */

public class ActionSetFrContract extends ActionBase {

    @Override()
    public void doAction() throws SQLException, BGException
    {

        int firmId = getIntParameter("pfid", -1);

        if(cid > 0 && firmId > -1)
        {
            ContractManager contractManager = new ContractManager(con);
            // Loads the whole contract, changes one field and writes it all back through
            // updateContract.
            Contract contract = contractManager.getContractByID(cid);
            contract.setFirmID(firmId);
            contractManager.updateContract(contract);
        }
    }
}
