/*
 * Returns one parameter definition as a param element carrying its title, numeric type, comment
 * and history flag. An unknown id adds nothing.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionParamGet extends ActionBase
{

    public ActionParamGet()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectParam param = new ParamManager(con).getParam(id);

        if (param != null) {
            Element paramEl = createElement(rootNode, "param");

            paramEl.setAttribute("title", param.getTitle());
            // The numeric type id goes out here, while ActionParamTable sends the text from
            // getTypeString.
            paramEl.setAttribute("type", String.valueOf(param.getTypeId()));
            paramEl.setAttribute("comment", param.getComment());
            // String.valueOf on a boolean yields "true" or "false", unlike the "1"/"0" that
            // ActionTypeGet uses for hidden.
            paramEl.setAttribute("history", String.valueOf(param.isHistory()));
        }
    }
}
