/*
 * Lists every parameter definition returned by ParamManager.getParamList as table rows with id,
 * title, type text, comment and history flag. No request parameter is read, so the output is the
 * same for any request.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionParamTable extends ActionBase
{

    public ActionParamTable()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        Element table = createElement(rootNode, "table");

        Element data = createElement(table, "data");

        for (ObjectParam param : new ParamManager(con).getParamList()) {
            Element row = createElement(data, "row");

            row.setAttribute("id", String.valueOf(param.getId()));
            row.setAttribute("title", param.getTitle());
            // The type is sent as text from getTypeString, not as the numeric id that
            // ActionParamGet returns.
            row.setAttribute("type", param.getTypeString());
            row.setAttribute("comment", param.getComment());
            row.setAttribute("history", String.valueOf(param.isHistory()));
        }
    }
}
