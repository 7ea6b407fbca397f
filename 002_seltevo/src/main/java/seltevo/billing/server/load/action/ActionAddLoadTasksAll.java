package seltevo.billing.server.load.action;

import seltevo.billing.server.load.TaskGenerator;
import seltevo.billing.server.load.bean.Source;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Queues the load of the selected hours of every loadable source of the module.
 */
public class ActionAddLoadTasksAll
	extends AbstractTaskAction
{
	@Override
	protected boolean isAll()
	{
		return true;
	}

	@Override
	protected boolean acceptAll( Source source )
	{
		// only FTP and file sources are loaded
		return source.getType() == Source.TYPE_FTP || source.getType() == Source.TYPE_FILE;
	}

	@Override
	protected void doTask( Source source, Date day, List<String> hours )
		throws SQLException
	{
		new TaskGenerator( con ).loadTask( 0, day, source.getId(), hours );
	}
}
