package seltevo.billing.server.load.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Labels the selected hours of the sources (one id or a comma list).
 */
public class ActionAddLabel
	extends AbstractTaskAction
{
	@Override
	protected void doTask( Source source, Date day, List<String> hours )
		throws SQLException
	{
		new SourceManager( con ).setLabel( source.getId(), TimeUtils.format( day, "yyyyMM" ), toHours( day, hours ), true );
	}
}
