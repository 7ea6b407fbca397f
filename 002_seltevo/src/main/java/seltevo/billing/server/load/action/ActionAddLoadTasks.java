package seltevo.billing.server.load.action;

import seltevo.billing.server.load.TaskGenerator;
import seltevo.billing.server.load.bean.Source;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Queues the load of the selected hours of the source.
 */
public class ActionAddLoadTasks
	extends AbstractTaskAction
{
	@Override
	protected void doTask( Source source, Date day, List<String> hours )
		throws SQLException
	{
		new TaskGenerator( con ).loadTask( 0, day, source.getId(), hours );
	}
}
