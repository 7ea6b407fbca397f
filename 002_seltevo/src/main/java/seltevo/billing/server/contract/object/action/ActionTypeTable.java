/*
 * Lists object types as rows of a table/data XML tree under rootNode. It asks ObjectTypeManager
 * for the types, optionally only visible ones, and writes each type's id, hidden flag, title, name
 * macros and comment as row attributes.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionTypeTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The default false is passed straight to getTypeList. A request without "onlyVisible"
        // therefore asks for hidden types too.
        boolean onlyVisible = getBooleanParameter("onlyVisible", false);

        for (ObjectType type : new ObjectTypeManager(con).getTypeList(onlyVisible))
        {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(type.getId()));
            // The boolean is written as the string "1" or "0", not as "true" or "false".
            row.setAttribute("hidden", type.isHidden() ? "1" : "0");
            row.setAttribute("title", type.getTitle());
            row.setAttribute("macros", type.getNameMakros());
            row.setAttribute("comment", type.getComment());
        }
    }
}
