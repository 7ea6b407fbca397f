package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

public class ActionClusterDBDelete extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		update( "DELETE FROM cluster_db WHERE id=?", getIntParameter( "id", 0 ) );
	}
}
