package seltevo.billing.server.admin.clusterdb.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Actions of the cluster databases (table cluster_db) and of the module tables placed in them
 * for periods (table cluster_table).
 */
public abstract class ActionBase extends seltevo.billing.server.admin.action.base.ActionBase
{
	/** Periodic tables of the kernel (name prefixes) that may be placed in a cluster database. */
	protected static final String[] KERNEL_PREFIXES = { "bgs_query_log", "web_query_log", "contract_error", "data_log_error",
		"log_gscript_process", "payment_register_item" };

	protected void update( String query, Object... params )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( query );
		try
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * One element name under parent per row, with the columns as attributes named by their
	 * labels (dates as dd.MM.yyyy, NULL as "").
	 */
	protected void rows( Element parent, String name, String query, Object... params )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( query );
		try
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while( rs.next() )
			{
				Element row = createElement( parent, name );
				for( int i = 1; i <= meta.getColumnCount(); i++ )
				{
					Object value = rs.getObject( i );
					row.setAttribute( meta.getColumnLabel( i ), value instanceof java.util.Date ? formatDate( (java.util.Date)value ) : value == null ? "" : value.toString() );
				}
			}
		}
		finally
		{
			ps.close();
		}
	}
}
