/*
 * Passes deletion of address parameter pid for the current cid to AddressManager. A pid of zero or
 * less, including a missing one, does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

public class ActionDeleteAddressParameter extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        if(pid > 0)
        {
            AddressManager manager = new AddressManager(con, setup);
            manager.deleteAddressParam(cid, pid);
        }
    }
}
