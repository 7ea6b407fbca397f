/*
 * Stores a limit management mode for a contract through LimitManager, recording the acting user.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.SQLException;

/**
 * Обновление режима управления лимитом
 *
 */
public class ActionUpdateContractLimitManage extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);
        int value = getIntParameter("value", -1);

        // A missing or non-positive cid, or a negative mode, makes the action return without doing
        // anything.
        if (cid <= 0 || value < 0)
            return;

        new LimitManager(con).setLimitManageMode(userID, cid, value);
    }
}
