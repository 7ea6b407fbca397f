/*
 * Deprecated subclass that passes month, day, hour, day of week and minute unchanged to the kernel
 * TaskData constructor.
 */
package seltevo.billing.server.task;

@Deprecated
public class TaskData extends ru.seltevo.bgbilling.kernel.task.server.TaskData {

    public TaskData( int month,
			int day, // день месяца
			int hour, // час
			int dayOfWeek, // день недели
			long min )
    {
    	super(month, day, hour, dayOfWeek, min);
    }
}
