/*
 * Lists the scripts attached to a contract as XML rows with id, comment, period and script title.
 * All scripts are loaded once into a map keyed by id, and each contract script looks up its title
 * there.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.ScriptManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

public class ActionContractScriptTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element table = createElement( rootNode, "table");
        Element data = createElement( table, "data");
        
        Map<Integer, Script> scriptMap = new ScriptManager( con).getScriptMap();
        ContractScriptManager contractScriptManager = new ContractScriptManager( con);
        // Uses the inherited cid as is, with no range check.
        List<ContractScript> contractScriptList = contractScriptManager.getContractScriptList( cid);
        for( ContractScript contractScript: contractScriptList)
        {
            Element row = createElement( data, "row");
            row.setAttribute( "id", String.valueOf( contractScript.getID()));
            
            row.setAttribute( "comment", contractScript.getComment());
            // The period text comes from formatPeriod over the two dates of the binding.
            row.setAttribute( "period", TimeUtils.formatPeriod( contractScript.getDate1(), contractScript.getDate2()));
            
            Script script = scriptMap.get( new Integer( contractScript.getScriptID()));
            
            // A script id absent from the map leaves the row without a script attribute rather
            // than failing.
            if( script != null)
            {
                row.setAttribute( "script", script.getTitle());
            }
        }        
    }
}
