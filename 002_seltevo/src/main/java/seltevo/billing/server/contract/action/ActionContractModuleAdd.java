/*
 * Attaches one or more modules to the inherited contract id: a single module_id plus a
 * comma-separated module_ids list, each passed to a new ModuleAndServiceManager.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;
import java.util.Vector;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionContractModuleAdd
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int      moduleId  = getIntParameter( "module_id", 0);
        Vector<String> moduleIds = parseString( getParameter( "module_ids", ""), ",");

        // Checked after parsing but before any write, so a bad contract id adds nothing.
        if( cid <= 0)
            throw new BGIllegalArgumentException();
        
        addContractModule( moduleId);
        for( final String id : moduleIds)
        {
            // Items that do not parse become -1 and are skipped; for module_id=0 and
            // module_ids="3,x,5" only modules 3 and 5 are added.
            addContractModule( Utils.parseInt( id, -1));
        }
    }

    private void addContractModule( final int moduleId)
    {
        // Non-positive ids, including the default 0, are ignored.
        if( moduleId > 0)
        {
            final ModuleAndServiceManager manager = new ModuleAndServiceManager( con);
            manager.addContractModule( cid, moduleId);
        }
    }    
}
