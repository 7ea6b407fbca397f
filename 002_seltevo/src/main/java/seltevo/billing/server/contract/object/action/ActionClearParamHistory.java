/*
 * Clears the stored history of one object parameter through ParamValueManager. It uses the
 * contract-level ActionBase rather than the object-level one.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Очистка истории значений указанного параметра.
 */
public class ActionClearParamHistory extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("object", -1);
        int pid = getIntParameter("param", -1);
        // "pt" defaults to -1 when absent and is forwarded unchecked. Only object and param are
        // validated.
        int pt = getIntParameter("pt", -1);

        if (cid <= 0 || pid <= 0)
            throw new BGIllegalArgumentException();

        ParamValueManager man = new ParamValueManager(con);

        man.clearParameterHistory(cid, pid, pt);
    }
}
