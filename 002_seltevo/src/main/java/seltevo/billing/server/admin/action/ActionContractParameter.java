/*
 * Returns the settings of one contract parameter kind by id: its type, title and history flag. Its
 * script is split into lines under a script child element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractParameter extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // Ids of zero or less are rejected before any query runs. This includes the default -1
        // used when id is absent.
        if(id <= 0) throw new BGException("Недостаточно параметров для выполнения запроса");

        ContractParameterPref pref = new ContractParameterPrefManager(con).getContractParameterPref(id);

        // An unknown id leaves the response empty and does not fail.
        if (pref != null)
        {
            Element parameter = createElement(rootNode, "parameter");
            parameter.setAttribute("pt", String.valueOf(pref.getType()));
            parameter.setAttribute("title", pref.getTitle());
            parameter.setAttribute("history", String.valueOf(pref.isHistory()));

            Element script = createElement(parameter, "script");
            stringToLines(script, pref.getScript());
        }
    }
}
