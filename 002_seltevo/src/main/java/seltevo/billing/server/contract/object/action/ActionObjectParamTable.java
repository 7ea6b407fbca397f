/*
 * Renders the parameter table for one contract object. The object is loaded, its type is looked
 * up, and ObjectManager.addObjectParams fills the table element using that type.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectParamTable extends ActionBase
{

    public ActionObjectParamTable()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        // The request key here is "object", not "id" as in most of the other object actions.
        int objectId = getIntParameter("object", -1);

        if (objectId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // The table is created before the lookups, so an unknown object or type still returns an
        // empty table element.
        Element table = createElement(rootNode, "table");

        ContractObject object = new ObjectManager(con).getObject(objectId);
        if (object != null) {
            ObjectType type = new ObjectTypeManager(con).getType(object.getTypeId());
            if (type != null) {
                // This static helper is given the connection and the target element, so it appends
                // directly into this response.
                ObjectManager.addObjectParams(con, objectId, table, type);
            }
        }
    }
}
