package seltevo.billing.server.load.action;

import seltevo.billing.server.load.TaskGenerator;
import seltevo.billing.server.load.bean.Source;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Removes the queued loads of the selected hours of every source of the module.
 */
public class ActionDeleteLoadTasksAll
	extends AbstractTaskAction
{
	@Override
	protected boolean isAll()
	{
		return true;
	}

	@Override
	protected void doTask( Source source, Date day, List<String> hours )
		throws SQLException
	{
		new TaskGenerator( con ).deleteLoadTask( day, source.getId(), hours );
	}
}
