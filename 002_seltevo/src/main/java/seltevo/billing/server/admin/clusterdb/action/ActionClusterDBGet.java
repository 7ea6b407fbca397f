package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

/** The database id without its password. */
public class ActionClusterDBGet extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		rows( rootNode, "db", "SELECT id, title, url, user, comment FROM cluster_db WHERE id=?", getIntParameter( "id", 0 ) );
	}
}
