/*
 * Deletes a scheduled task row by id, then publishes a ScheduledTaskReloadEvent on
 * BillingEventBus.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ScheduledTaskReloadEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Удаление периодической задачи
 */
public class ActionDeleteScheduledTask extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        // Negative and missing ids are rejected; zero passes through to the delete.
        if(id < 0) throw new BGException("Недостаточно параметров для выполнения запроса");

        String query = "DELETE FROM scheduled_tasks where id=?";
        PreparedStatement ps = con.prepareStatement(query);
        try
        {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }

        // The event is published only after the delete completes; an SQLException from the delete
        // skips it.
        BillingEventBus.publish(new ScheduledTaskReloadEvent() );
    }
}
