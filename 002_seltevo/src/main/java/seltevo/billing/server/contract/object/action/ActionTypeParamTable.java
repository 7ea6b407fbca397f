/*
 * Builds a table/data XML tree under rootNode listing the parameters linked to one object type. It
 * loads every object parameter once into a map keyed by id. It then walks the type's links from
 * TypeParamManager, adding one row per link with the parameter's id, title and type string taken
 * from the map.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;
import seltevo.billing.server.contract.object.bean.TypeParam;
import seltevo.billing.server.contract.object.bean.TypeParamManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTypeParamTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int typeId = getIntParameter("type", -1);
        // The type id must be positive. Otherwise the action throws before any element is added to
        // rootNode.
        if (typeId <= 0)
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The map is fetched once before the loop, so each row costs a lookup by id instead of a
        // query per link.
        Map<Integer, ObjectParam> paramMap = new ParamManager(con).getParamMap();
        for (TypeParam typeParam : new TypeParamManager(con).getTypeParamList(typeId))
        {
            Element row = createElement(data, "row");
            row.setAttribute("param_id", String.valueOf(typeParam.getParamId()));

            ObjectParam param = paramMap.get(typeParam.getParamId());
            // A link whose param id is absent from the map still produces a row, keeping its
            // param_id, with "???" for title and type. The client therefore sees links to
            // parameters that no longer resolve.
            if (param != null)
            {
                row.setAttribute("param", param.getTitle());
                row.setAttribute("type", param.getTypeString());
            }
            else
            {
                row.setAttribute("param", "???");
                row.setAttribute("type", "???");
            }
        }
    }
}
