package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionShowScheduledTask extends ActionBase {

    public void doAction() throws SQLException, BGException {
        PreparedStatement ps;
        ResultSet rs;
        Element element, table, data;

        table = createElement(rootNode, "table");
        data = createElement(table, "data");
        // Columns are read by position, so the select list order matters: 1 title, 2 id, 3 status,
        // 4 mm, 5 hh, 6 dm, 7 dw, 8 min, 9 date1, 10 date2, 11 prior, 12 comment.
        String query = "SELECT t1.title, t2.id, t2.status, t2.mm, t2.hh, t2.dm, t2.dw, t2.min, "
                + " t2.date1, t2.date2, t2.prior, t2.comment FROM scheduled_tasks as t2,"
                + " scheduled_class as t1 WHERE  t1.id=t2.class_id ORDER BY t1.id";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();
        while (rs.next()) {
            element = createElement(data, "item");

            element.setAttribute("f0", rs.getString(2));
            element.setAttribute("f1", rs.getString(1));
            element.setAttribute("f2", rs.getString(12));
            element.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate(9), rs.getDate(10)));

            // The second unpackValues argument is 1 for mm, dm and dw and 0 for hh and min. Keep
            // each one paired with its column.
            element.setAttribute("f4", Utils.unpackValues(rs.getLong(4), 1));
            element.setAttribute("f5", Utils.unpackValues(rs.getLong(6), 1));
            element.setAttribute("f6", Utils.unpackValues(rs.getLong(7), 1));
            element.setAttribute("f7", Utils.unpackValues(rs.getLong(5), 0));
            element.setAttribute("f8", Utils.unpackValues(rs.getLong(8), 0));

            // Only status 1 shows as running. For prior, 0 is minimum, 1 is normal and any other
            // value shows as maximum.
            element.setAttribute("f9", rs.getInt(3) == 1 ? "работает" : "не работает");
            element.setAttribute("f10", rs.getInt(11) == 0 ? "минимальный" : (rs.getInt(11) == 1 ? "нормальный" : "максимальный"));
        }
        rs.close();
        ps.close();
        // run_count comes from RunTaskDataManager, not from this query.
        int runCount = new RunTaskDataManager(con).getTaskCount();
        table.setAttribute("run_count", String.valueOf(runCount));
    }
}
