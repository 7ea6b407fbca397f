package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskBean;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Вывод информации о текущих заданиях.
 */
public class ActionShowCurrentTasks extends ActionBase  {

    public void doAction() throws SQLException, BGException, BGException {

        // Builds two tables: one-off tasks that are queued or running, then the entries from
        // getCurrentPeriodic with id, description and amount.
        Element queue_table = createElement(rootNode, "queue_table");
        Element queue_data = createElement(queue_table, "data");

        RunTaskDataManager rtdm = new RunTaskDataManager(con);
        List<RunTaskBean> taskDescs = rtdm.getTasks();
        for (RunTaskBean entry : taskDescs) {
            Element row = createElement(queue_data, "row");
            row.setAttribute("id", String.valueOf(entry.getId()));
            row.setAttribute("description", entry.getDescription());
            // Status is "Выполняется" when isExecuted is true and "В очереди" otherwise.
            row.setAttribute("status", entry.isExecuted() ? "Выполняется" : "В очереди");
            // A start time exists only for tasks already executing, so queued tasks show "-".
            row.setAttribute("startTime", entry.isExecuted() ? TimeUtils.format(entry.getStartTime(), "dd.MM.yyyy HH:mm:ss") : "-");
        }

        Element periodic_table = createElement(rootNode, "periodic_table");
        Element periodic_data = createElement(periodic_table, "data");

        List<RunTaskDataManager.PeriodicTaskRun> periodicDescs = rtdm.getCurrentPeriodic();
        for(RunTaskDataManager.PeriodicTaskRun entry : periodicDescs ) {
            Element row = createElement(periodic_data, "row");
            row.setAttribute("id", String.valueOf(entry.id));
            row.setAttribute("description", entry.description);
            row.setAttribute("amount", String.valueOf(entry.amount));
        }
    }
}
