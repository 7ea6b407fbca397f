/*
 * Returns one object type as a type element carrying its title, name template, module ids, comment
 * and hidden flag. An unknown id adds nothing.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionTypeGet extends ActionBase
{

    public ActionTypeGet()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectType type = new ObjectTypeManager(con).getType(id);

        if (type != null) {
            Element typeEl = createElement(rootNode, "type");

            typeEl.setAttribute("title", type.getTitle());
            // This is the ${...} template that ActionObjectUpdate expands when an object's title
            // is left blank.
            typeEl.setAttribute("macros", type.getNameMakros());
            // The module id list is flattened to one string by Utils.listToString.
            // ActionObjectModuleTable reads the same list to choose which modules to query.
            typeEl.setAttribute("mids", Utils.listToString(type.getModuleList()));
            typeEl.setAttribute("comment", type.getComment());
            // The hidden flag is sent as "1" or "0", not as true/false.
            typeEl.setAttribute("hidden", type.isHidden() ? "1" : "0");
        }
    }
}
