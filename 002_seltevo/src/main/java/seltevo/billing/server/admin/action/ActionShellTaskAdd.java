package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;

import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Добавление команды в очередь задач пользователя.
 */
public class ActionShellTaskAdd extends ActionShellTaskBase {

    @Override
    public void doAction() throws SQLException, BGException {

        String task = getParameter("task");
        int userId = getIntParameter("user_id", 0);

        // The task goes to the queue of the user named by user_id, not the caller;
        // ActionShellTaskGet polls the caller's own queue. A blank task or non-positive id is
        // rejected.
        if (!isBlankString(task) && userId > 0) {
            Queue<QueueTask> userQueue = userTaskQueue.get(userId);
            if (userQueue == null) {
                userQueue = new ConcurrentLinkedQueue<QueueTask>();
                userTaskQueue.put(userId, userQueue);
            }
            userQueue.add(new QueueTask(task));
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
