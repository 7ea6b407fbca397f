/*
 * Detaches one module from the inherited contract through ModuleAndServiceManager, passing the
 * current user id along with the contract and module ids.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractModuleDelete
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int moduleId = getIntParameter( "module_id", 0);
        
        // Both ids must be positive; the default module_id of 0 fails this check.
        if( cid <= 0 || moduleId <= 0)
            throw new BGIllegalArgumentException();
        
        final ModuleAndServiceManager manager = new ModuleAndServiceManager( con);
        manager.deleteContractModule( userID, cid, moduleId);
    }
}
