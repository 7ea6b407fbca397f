package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

/** Places (id 0) or moves the tables prefix of module currentModuleId in database databaseId for a period. */
public class ActionClusterTableUpdate extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int id = getIntParameter( "id", 0 );
		Object[] values = { getParameter( "prefix", "" ), getIntParameter( "databaseId", 0 ), convertDateToSQL( getDateParameter( "date1", null ) ),
			convertDateToSQL( getDateParameter( "date2", null ) ) };
		if( id <= 0 )
		{
			update( "INSERT INTO cluster_table (prefix, db_id, date1, date2, mid) VALUES (?, ?, ?, ?, ?)", values[0], values[1], values[2], values[3],
				getIntParameter( "currentModuleId", 0 ) );
		}
		else
		{
			update( "UPDATE cluster_table SET prefix=?, db_id=?, date1=?, date2=? WHERE id=?", values[0], values[1], values[2], values[3], id );
		}
	}
}
