package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

/** The tables of module currentModuleId placed in cluster databases. */
public class ActionClusterTableList extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		rows( createElement( createElement( rootNode, "table" ), "data" ), "row", "SELECT t.id, t.prefix, d.title AS db, t.date1, t.date2 FROM cluster_table AS t "
			+ "LEFT JOIN cluster_db AS d ON d.id=t.db_id WHERE t.mid=? ORDER BY t.prefix, t.date1", getIntParameter( "currentModuleId", 0 ) );
	}
}
