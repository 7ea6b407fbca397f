package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

public class ActionClusterDBList extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		rows( createElement( createElement( rootNode, "table" ), "data" ), "row", "SELECT id, title, url, user, comment FROM cluster_db ORDER BY title" );
	}
}
