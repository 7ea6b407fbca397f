/*
 * Saves a script period for a contract through ContractScriptManager, keyed by the string id. If
 * checkPeriod() returns false, the action ends silently. After that, id, a non-negative script and
 * date1 are required, while date2 and comment are optional.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateContractScript extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        int script = getIntParameter("script", -1);
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");

        if (!checkPeriod())
        {
            return;
        }

        if (id == null || script < 0 || date1 == null)
        {
            throw new BGIllegalArgumentException();
        }

        ContractScript contractScript = new ContractScript();
        // cid here is the inherited field, not a request parameter read in this method.
        contractScript.setContractID(cid);
        contractScript.setScriptID(script);
        contractScript.setDate1(date1);
        contractScript.setDate2(date2);
        contractScript.setComment(comment);

        ContractScriptManager manager = new ContractScriptManager(con);
        manager.updateContractScript(id, contractScript);
    }
}
