/*
 * Creates or edits a contract parameter definition. title is required. Title, script and history
 * flag are then set either on a new preference of type pt or on the stored one loaded by id, and
 * the result is saved through ContractParameterPrefManager.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

/**
 * редактирование параметра
 */
public class ActionUpdateContractParameter extends ActionBase{
    @Override
    public void doAction() throws SQLException, BGException{
        int id = getIntParameter("id", 0);
        int pt = getIntParameter("pt", -1);
        String title = getParameter("title");
        if(title==null){
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }
        ContractParameterPrefManager manager = new ContractParameterPrefManager(con);
        ContractParameterPref pref = null;
        // A new preference is built only when id is 0 or less and pt is positive. Otherwise,
        // including id 0 with no pt, the stored record for id is loaded.
        if(id<=0 && pt>0){
            pref = new ContractParameterPref();
            pref.setType(pt);
        }else{
            pref = manager.getContractParameterPref(id);
        }
        pref.setTitle(title);
        // A missing script is stored as an empty string and a missing history flag as false, so
        // omitted fields are cleared rather than kept.
        pref.setScript(getParameter("script", ""));
        pref.setHistory(getBooleanParameter("history", false));
        manager.updateContractParameterPref(pref);
    }
}
