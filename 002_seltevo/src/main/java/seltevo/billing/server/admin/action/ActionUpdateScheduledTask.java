/*
 * Inserts or updates a scheduled task row from request fields, then publishes a
 * ScheduledTaskReloadEvent on BillingEventBus. The time fields min, hh, dm, dw and mm each arrive
 * as a list that Utils.packValues packs into one long, and date1 and date2 are stored alongside
 * them. Id "new" inserts and any other id updates that row; without id nothing is written or
 * published.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.ScheduledTaskReloadEvent;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.common.Utils;

public class ActionUpdateScheduledTask extends ActionBase {
    @Override
	public void doAction() throws SQLException, BGException {
        String id = getParameter("id");
        if(id!=null) {
            // min and hh pass 0 as the second argument of packValues, while dm, dw and mm pass 1.
            long min = Utils.packValues(Utils.toList(getParameter("min")),0);
            long hh = Utils.packValues(Utils.toList(getParameter("hh")),0);
            long dm = Utils.packValues(Utils.toList(getParameter("dm")),1);
            long dw = Utils.packValues(Utils.toList(getParameter("dw")),1);
            long mm = Utils.packValues(Utils.toList(getParameter("mm")),1);
            // Dates are converted to java.sql.Date so they can be bound with setDate.
            Date date1 = TimeUtils.convertDateToSqlDate(getDateParameter("date1"));
            Date date2 = TimeUtils.convertDateToSqlDate(getDateParameter("date2"));
            // Defaults when absent are class_id -1, status 0, prior 1, and empty comment and
            // params.
            int class_id = getIntParameter("class_id", -1);
            String comment = getParameter("comment", "");
            int status = getIntParameter("status", 0);
            int prior = getIntParameter("prior", 1);
            String params = getParameter("params", "");

            PreparedStatement ps=null;
            if("new".equals(id)) {
                String query = "INSERT INTO scheduled_tasks ( mm, dm, dw, hh, min, date1, date2, status, class_id, prior, comment, params )" +
                        " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                ps = con.prepareStatement(query);
            } else {
                String query = "UPDATE scheduled_tasks set mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?,"+
                " class_id=?, prior=?, comment=?, params=?"+
                " WHERE id=?";
                ps = con.prepareStatement(query);
                // The update has thirteen placeholders, so id is bound to the last one here. The
                // shared block below fills the first twelve in the same order for both statements.
                ps.setString(13, id);
            }
            if(ps!=null) {
                ps.setLong(1, mm);
                ps.setLong(2, dm);
                ps.setLong(3, dw);
                ps.setLong(4, hh);
                ps.setLong(5, min);
                ps.setDate(6, date1);
                ps.setDate(7, date2);
                ps.setInt(8, status);
                ps.setInt(9, class_id);
                ps.setInt(10, prior);
                ps.setString(11, comment);
                ps.setString(12, params);
                ps.executeUpdate();
                ps.close();
            }
            // The event goes out after both insert and update.
            BillingEventBus.publish(new ScheduledTaskReloadEvent());
        }
    }
}
