/*
 * Sets the settings group of contract cid to the pgid request value. This happens only when cid is
 * positive and pgid is at least 0, so group 0 is allowed.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

/**
 * Изменение группы настроек.
 */

public class ActionSetGrContract extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
    	final int paramGroupId = getIntParameter("pgid", -1);

        if(cid > 0 && paramGroupId > -1)
        {
        	ContractManager contractManager = new ContractManager(con);
            // Loads the full contract and saves it back with only the group changed.
            Contract contract = contractManager.getContractByID(cid);
        	contract.setParamGroup(paramGroupId);
        	contractManager.updateContract(contract);
        }
    }
}
