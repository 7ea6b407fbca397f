package seltevo.billing.server.admin.clusterdb.action;

import seltevo.billing.server.admin.clusterdb.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * A placing id, with the lists to choose from when listdb is sent: the databases and the table
 * prefixes of module currentModuleId (the kernel's periodic tables; modules name none).
 */
public class ActionClusterTableGet extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		Element dbList = createElement( rootNode, "listdb" );
		Element prefixList = createElement( rootNode, "listprefix" );
		if( getParameter( "listdb" ) != null )
		{
			rows( dbList, "item", "SELECT id, title FROM cluster_db ORDER BY title" );
		}
		if( getIntParameter( "currentModuleId", 0 ) == 0 )
		{
			for( String prefix : KERNEL_PREFIXES )
			{
				addListItem( prefixList, prefix, prefix );
			}
		}
		rows( rootNode, "db", "SELECT date1, date2, db_id AS databaseId, prefix FROM cluster_table WHERE id=?", getIntParameter( "id", 0 ) );
	}
}
