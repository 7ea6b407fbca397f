/*
 * Lists every object of the request's contract as table rows, one row per object. Type titles come
 * from a single map of all types loaded up front, so each row needs only a map lookup instead of a
 * query.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectTable extends ActionBase
{

    public ActionObjectTable()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        // cid comes from the base class and is the contract id that ActionObjectUpdate stores on
        // new objects. Without a positive value nothing is listed.
        if (cid <= 0) {
            throw new BGIllegalArgumentException();
        }

        Element table = createElement(rootNode, "table");

        Element data = createElement(table, "data");

        Map<Integer, ObjectType> typeMap = new ObjectTypeManager(con).getTypeMap();

        List<ContractObject> list = new ObjectManager(con).getObjectList(cid);

        for (ContractObject object : list) {
            Element row = createElement(data, "row");

            row.setAttribute("id", String.valueOf(object.getId()));
            row.setAttribute("title", object.getTitle());

            // A type id with no entry in the map gets the placeholder title "???". The type_id
            // attribute below still carries the raw id either way.
            ObjectType type = typeMap.get(object.getTypeId());
            if (type != null) {
                row.setAttribute("type", type.getTitle());
            } else {
                row.setAttribute("type", "???");
            }
            row.setAttribute("type_id", String.valueOf(object.getTypeId()));
            // Both dates are merged into one period string by TimeUtils.formatPeriod.
            row.setAttribute("period", TimeUtils.formatPeriod(object.getDate1(), object.getDate2()));
        }
    }
}
