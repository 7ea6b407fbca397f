/*
 * Lists a contract's tariff groups as XML rows of id, comment, period and group title, resolving
 * titles through a map of every tariff group loaded once before the loop.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionContractTariffGroupTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element table = createElement( rootNode, "table");
        Element data = createElement( table, "data");
        
        Map<Integer, TariffGroup> groupMap = new TariffGroupManager( con).getTariffGroupMap();
        ContractTariffGroupManager contractGroupManager = new ContractTariffGroupManager( con);
        // Uses the inherited cid without checking its range.
        List<ContractTariffGroup> contractGroupList = contractGroupManager.getContractTariffGroupList( cid);
        for( ContractTariffGroup contractGroup: contractGroupList)
        {
            Element row = createElement( data, "row");
            row.setAttribute( "id", String.valueOf( contractGroup.getID()));
            
            row.setAttribute( "comment", contractGroup.getComment());
            // The period text comes from formatPeriod over the binding's two dates.
            row.setAttribute( "period", TimeUtils.formatPeriod( contractGroup.getDate1(), contractGroup.getDate2()));
            
            TariffGroup group = groupMap.get( new Integer( contractGroup.getTariffGroupID()));
            
            // When the group id is missing from the map the row has no tariff_group attribute.
            if( group != null)
            {
                row.setAttribute( "tariff_group", group.getTitle());
            }
        }            
    }
}
