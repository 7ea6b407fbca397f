/*
 * Saves an edited object type. It reads id, title, name macros, comment, hidden flag and a "mids"
 * module id list from the request. It copies them into a new ObjectType and hands it to
 * ObjectTypeManager.updateType on the action's connection.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionTypeUpdate
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        String title = getParameter("title");
        String nameMakros = getParameter("macros", "");
        String comment = getParameter("comment");
        // The default here is true, so a request that omits "hidden" saves the type as hidden.
        boolean hidden = getBooleanParameter("hidden", true);

        // Unlike the type-parameter actions, this check is id >= 0, so id 0 is accepted. A blank
        // or missing title is rejected with BGIllegalArgumentException.
        if (id >= 0 && !isBlankString(title))
        {
            ObjectType type = new ObjectType();
            type.setId(id);
            type.setTitle(title);
            type.setNameMakros(nameMakros);
            // "mids" is parsed by Utils.stringToIntegerList into the type's module list.
            type.setModuleList(Utils.stringToIntegerList(getParameter("mids")));
            type.setComment(comment);
            type.setHidden(hidden);

            new ObjectTypeManager(con).updateType(type);
        }
        else
            throw new BGIllegalArgumentException();
    }
}
