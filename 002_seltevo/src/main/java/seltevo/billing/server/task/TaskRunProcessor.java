/*
 * Background thread that polls the database for one-off tasks and runs them on a fixed-size thread
 * pool. On construction it reads the pool size from setup (default 5) and deletes rows in
 * scheduled_task_run marked executed=1. It then starts the loop. Each pass takes a pooled
 * connection, asks RunTaskDataManager for the next task, initialises the task with setup, queues
 * it and closes the connection. It sleeps five seconds only when no task was found.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Менеджер одноразовых заданий.
 */
public class TaskRunProcessor extends Thread
{
    private static final Logger log = Logger.getLogger(TaskRunProcessor.class);

    /**
     * Текущий set-up
     */
    private Setup setup;
    /**
     * Ключ настройки числа потоков для одноразовых заданий
     */
    private static final String THREAD_COUNT_KEY = "scheduler.nonperiodic.thread.count";
    private ThreadPoolExecutor pool;

    /**
     * Конструктор
     */
    public TaskRunProcessor( Setup setup )
    {
        this.setup = setup;
        final int schedulerThreadCount = setup.getInt(THREAD_COUNT_KEY, 5);
        // Core and maximum sizes are equal and the queue is unbounded. With the default of 5, at
        // most five tasks run at once and any further tasks wait in the queue.
        pool = new ThreadPoolExecutor(schedulerThreadCount, schedulerThreadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // The cleanup runs before start, so the deletion completes before the polling loop first
        // reads the table.
        clearExecutingHardTasks();
        start();
    }

    /**
     * Основной цикл: берёт следующее задание из базы и отдаёт его в пул потоков.
     */
    @Override
    public void run()
    {
        while( true )
        {
            Connection con=setup.getDBConnectionFromPool();
            RunTaskDataManager rtm = new RunTaskDataManager(con);
            RunTask task = rtm.getNextTask();
            
            try
			{
				if ( task != null )
                {
                    task.init(setup);
                	log.info("Running Task: " + task);

                    pool.execute(task);
                }
			}
			catch( Exception e )
			{
				log.error(e.getMessage(), e);
			}
			finally
			{
                ServerUtils.closeConnection(con);
			}
			try
			{
				// When a task was found the loop polls again at once, so a backlog is drained
				// without pausing.
				if( task == null ) sleep( 5000 ); // Спим 5 сек.
			}
			catch( Exception e )
			{
				log.error(e.getMessage(), e);
			}
		}
	}

    /**
     * При старте удаляет задания, которые выполнялись
     */
    private void clearExecutingHardTasks()
    {
		Connection con=setup.getDBConnectionFromPool();
		try
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM scheduled_task_run WHERE executed=1" );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Сообщение для утилиты: число выполненных и активных заданий
     */
    public String getStatusString()
    {
        StringBuffer result = new StringBuffer( 50 );
        // Both counts come from the pool and are approximate while tasks are running.
        result.append( "Urgent tasks executed: "+pool.getCompletedTaskCount()+"; " );
        result.append( "active: "+pool.getActiveCount() );
        result.append( "\n" );
        return result.toString();
    }
}
