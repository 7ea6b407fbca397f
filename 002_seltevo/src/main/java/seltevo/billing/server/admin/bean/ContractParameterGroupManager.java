package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * The contract parameters of the parameter groups (contract_parameter_group: gid =
 * contract_parameter_group_name.id, pid = contract_parameters_pref.id).
 */
public class ContractParameterGroupManager
{
	private Connection con;

	public ContractParameterGroupManager( Connection con )
	{
		this.con = con;
	}

	public void deleteAllParameterInGroup( int gid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_group WHERE gid=?" ) )
		{
			ps.setInt( 1, gid );
			ps.executeUpdate();
		}
	}

	/**
	 * Adds the parameters pids to group gid.
	 */
	public void addParameterInGroup( int gid, List<Integer> pids )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter_group (gid, pid) VALUES (?, ?)" ) )
		{
			for( Integer pid : pids )
			{
				ps.setInt( 1, gid );
				ps.setInt( 2, pid );
				ps.executeUpdate();
			}
		}
	}
}
