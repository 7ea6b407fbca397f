package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Deletes a source with its queued tasks.
 */
public class ActionDeleteSource
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		new SourceManager( con ).deleteSource( id );
	}
}
