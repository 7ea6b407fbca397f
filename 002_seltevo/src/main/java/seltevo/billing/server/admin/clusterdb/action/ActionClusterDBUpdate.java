package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

/** Adds (id 0) or changes a cluster database; the password only when pswd is sent. */
public class ActionClusterDBUpdate extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int id = getIntParameter( "id", 0 );
		String pswd = getParameter( "pswd" );
		Object[] values = { getParameter( "title", "" ), getParameter( "url", "" ), getParameter( "user", "" ), getParameter( "comment", "" ) };
		if( id <= 0 )
		{
			update( "INSERT INTO cluster_db (title, url, user, comment, pswd) VALUES (?, ?, ?, ?, ?)", values[0], values[1], values[2], values[3], pswd != null ? pswd : "" );
		}
		else
		{
			update( "UPDATE cluster_db SET title=?, url=?, user=?, comment=? WHERE id=?", values[0], values[1], values[2], values[3], id );
			if( pswd != null )
			{
				update( "UPDATE cluster_db SET pswd=? WHERE id=?", pswd, id );
			}
		}
	}
}
