package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

public class ActionClusterTableDelete extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		update( "DELETE FROM cluster_table WHERE id=?", getIntParameter( "id", 0 ) );
	}
}
