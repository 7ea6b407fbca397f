/*
 * Lists a contract's services for the inherited module id as rows with positional columns: f0
 * binding id, f1 service title, f2 period, f3 comment and f4 service id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractServices
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // A negative contract id produces no table; 0 still runs the query.
        if( cid < 0)
            return;
        
        Element table = createElement( rootNode, "table");
        Element data = createElement( table, "data");
        
        for( ContractService service : new ContractServiceManager( con).getContractServiceList( cid, mid))
        {
            Element row = createElement( data, "row");
            row.setAttribute( "f0", String.valueOf( service.getID()));
            row.setAttribute( "f1", service.getServiceTitle());
            row.setAttribute( "f2", TimeUtils.formatPeriod( service.getDateFrom(), service.getDateTo()));
            row.setAttribute( "f3", service.getComment());
            row.setAttribute( "f4", String.valueOf( service.getServiceID()));
        }
    }
}
