/*
 * Extends the admin event-bus listener so that each ScheduledTaskReloadEvent in a batch makes the
 * task executer reload its tasks.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.admin.eventbus.event.BillingBusEvent;
import seltevo.billing.server.admin.eventbus.event.ScheduledTaskReloadEvent;

import java.util.List;

public class EventBusListener extends seltevo.billing.server.admin.eventbus.EventBusListener
{
    private TaskExecuter taskExecuter;

    public EventBusListener(TaskExecuter taskExecuter)
    {
        this.taskExecuter = taskExecuter;
    }

    @Override
    public void eventOccured(List<BillingBusEvent> eventList)
    {
        // The inherited handling runs first. A batch with two reload events triggers two reloads.
        super.eventOccured(eventList);

        for(BillingBusEvent event: eventList)
        {
            if(event instanceof ScheduledTaskReloadEvent)
                taskExecuter.reloadTasks();
        }
    }
}
