/*
 * Moves one contract object up or down in its stored order by passing the id and a direction flag
 * to ObjectManager.orderObject.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectOrder extends ActionBase
{

    public ActionObjectOrder()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        // A missing parameter or "1" means up; any other value means down.
        boolean up = "1".equals(getParameter("up", "1"));

        new ObjectManager(con).orderObject(id, up);
    }
}
