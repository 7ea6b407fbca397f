package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class ActionShellTaskBase extends ActionBase {

    private static Logger log = Logger.getLogger("server");

    // очереди заданий для оболочки по пользователям
    protected static Map<Integer, Queue<QueueTask>> userTaskQueue = new ConcurrentHashMap<Integer, Queue<QueueTask>>();

    static {
        (new Thread() {
            // Started once when the class loads. Every 15 seconds it drops queued tasks older than
            // MAX_CACHE_TIME; errors are logged and the loop goes on.
            @Override
            public void run() {
                while (true) {
                    try {
                        for (Queue<QueueTask> queue : userTaskQueue.values()) {
                            for (QueueTask task : queue) {
                                if (task.isTaskExpired()) {
                                    // ConcurrentLinkedQueue iterators are weakly consistent, so
                                    // removing during iteration does not throw.
                                    queue.remove(task);
                                }
                            }
                        }
                        sleep(15000);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }).start();
    }

    /**
     * Задание в очереди с датой добавления.
     */
    protected static class QueueTask {
        /**
         * Milliseconds. Expiry is only enforced by the 15 s sweep, so a task may stay fetchable
         * for up to about 25 s after being added.
         */
        private static long MAX_CACHE_TIME = 10000;

        // Время добавления в очередь
        private long addTime = System.currentTimeMillis();

        // команда
        private String task;

        public QueueTask(String task) {
            this.task = task;
        }

        public String getTask() {
            return task;
        }

        public boolean isTaskExpired() {
            if ((System.currentTimeMillis() - addTime) > MAX_CACHE_TIME) {
                return true;
            }

            return false;
        }
    }
}
