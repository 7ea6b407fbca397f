/*
 * Removes one entry by id through RunTaskDataManager.removeTask. A missing or negative id raises
 * BGIllegalArgumentException. Unlike ActionDeleteScheduledTask, this action publishes no reload
 * event.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteCurrentScheduledTask extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException, BGException {
        int id = getIntParameter("id", -1);
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        RunTaskDataManager manager = new RunTaskDataManager(con);
        manager.removeTask(id);
    }
}
