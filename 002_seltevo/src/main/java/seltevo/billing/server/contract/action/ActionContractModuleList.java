/*
 * Builds two XML lists for a contract's modules: list_select holds the modules already on the
 * contract and list_avaliable every other known module, each item keyed by module id and shown by
 * title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractModuleList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        if( cid <= 0)
            throw new BGIllegalArgumentException();

        final Element selectList = createElement( rootNode, "list_select");
        final Element avaliableList = createElement( rootNode, "list_avaliable");

        final ModuleAndServiceManager manager = new ModuleAndServiceManager( con);

        // The contract's module ids are fetched once as a set, so each module in the full list is
        // filtered by a set lookup.
        Set<Integer> existModules = manager.getContractModuleSet( cid);

        for( final BGModule module : new ModuleAndServiceManager( con).getModules())
        {
            if( !existModules.contains( module.getId()))
            {
                addListItem( avaliableList, String.valueOf( module.getId()), module.getTitle());
            }
        }

        // Selected items come in the order getContractModules returns them.
        for( final BGModule module : manager.getContractModules( cid))
        {
            addListItem( selectList, String.valueOf( module.getId()), module.getTitle());
        }
    }
}
