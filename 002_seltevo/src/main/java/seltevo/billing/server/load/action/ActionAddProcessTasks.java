package seltevo.billing.server.load.action;

import seltevo.billing.server.load.TaskGenerator;
import seltevo.billing.server.load.bean.Source;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Queues the processing of the selected hours of the source.
 */
public class ActionAddProcessTasks
	extends AbstractTaskAction
{
	@Override
	protected void doTask( Source source, Date day, List<String> hours )
		throws SQLException
	{
		new TaskGenerator( con ).processTask( source.getMid(), day, source.getId(), hours );
	}
}
