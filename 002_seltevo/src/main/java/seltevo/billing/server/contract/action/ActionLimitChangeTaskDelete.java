/*
 * Deletes one limit change task, chosen by the positive "id" parameter, through
 * LimitManager.deleteMoveTask. Zero or negative ids are rejected with BGIllegalArgumentException,
 * and a BaseException is rethrown as a BGException with the same message.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLimitChangeTaskDelete extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", 0);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        try {
            new LimitManager(con).deleteMoveTask(id);
        } catch (BaseException e) {
            throw new BGException(e.getMessage());
        }
    }
}
