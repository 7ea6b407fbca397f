/*
 * Saves a parameter definition built from request values by handing the whole bean to
 * ParamManager.updateParam. Id 0 passes the check along with positive ids.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionParamUpdate extends ActionBase
{

    public ActionParamUpdate()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        String title = getParameter("title");
        int type = getIntParameter("type", -1);
        String comment = getParameter("comment");
        // history is false when the parameter is absent.
        boolean history = getBooleanParameter("history", false);

        // The title must be non-blank and the type positive. The comment is not checked and is
        // passed on exactly as received.
        if (id < 0 || Utils.isBlankString(title) || type <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectParam param = new ObjectParam();
        param.setId(id);
        param.setTypeId(type);
        param.setTitle(title);
        param.setComment(comment);
        param.setHistory(history);

        new ParamManager(con).updateParam(param);
    }
}
