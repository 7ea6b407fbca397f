/*
 * Deletes a contract script by the id parameter through ContractScriptManager; the default -1 is
 * passed on without a check, so the manager decides what happens with it.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.SQLException;

public class ActionDeleteContractScript extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );

        (new ContractScriptManager(con)).deleteContractScript(id);
    }
}
