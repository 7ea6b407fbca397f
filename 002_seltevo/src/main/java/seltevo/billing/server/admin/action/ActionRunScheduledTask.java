/*
 * Queues one scheduled task for immediate execution when given the task id. The task row is joined
 * with its class to get the class name, the parameters and the title. A TaskBaseRunner is then
 * built from these with the current time and added through RunTaskDataManager. If the id matches
 * no row, nothing is queued and no message is set.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.TaskBaseRunner;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionRunScheduledTask extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id",-1);
		// A missing id (the default is -1) or zero is rejected before any query runs.
		if (id<=0) throw new BGIllegalArgumentException();
		
		String query = "SELECT  t1.id, t1.params, t2.class, t2.title FROM scheduled_tasks AS t1 JOIN scheduled_class AS t2 ON t1.class_id = t2.id WHERE t1.id=?";
		PreparedStatement ps = con.prepareStatement(query);
		try
		{
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			int index = 1;
			int		taskId		= rs.getInt(index++);
			String	params		= rs.getString(index++);
			String	className	= rs.getString(index++);
			String	title		= rs.getString(index++);
			
			TaskBaseRunner task;
			try
			{
				// Any failure while constructing the runner becomes a BGException that names the
				// task title. The result set is closed first, and ps is closed by the finally
				// block.
				task = new TaskBaseRunner( className, new Date(), taskId, params);
			}
			catch ( Exception e) {
				rs.close();
				throw new BGException("Ошибка старта задания: "+title);
			}
			// The task is only handed to the manager here. The success message means it was
			// queued, not that it finished.
			new RunTaskDataManager(con).addTask(task);
			
			setMsg("Задание \""+title+"\" поставлено на выполнение");
		}
		rs.close();
		}
		finally
		{
			ps.close();
		}
	}
}
