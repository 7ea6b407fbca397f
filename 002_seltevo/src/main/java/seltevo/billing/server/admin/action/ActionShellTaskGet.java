package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;
import java.util.Queue;

/**
 * Получение команды из очереди задач.
 */
public class ActionShellTaskGet extends ActionShellTaskBase {

    @Override
    public void doAction() throws SQLException, BGException {

        Queue<QueueTask> userTasks = userTaskQueue.get(userID);

        if (userTasks != null) {
            // Takes at most one task per call, oldest first. With no queue or an empty one, no
            // "task" attribute is set.
            QueueTask task = userTasks.poll();
            if (task != null) {
                rootNode.setAttribute("task", task.getTask());
            }
        }
    }
}
