package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contract groups (contract_group).
 */
public class ContractGroupManager
{
	private Connection con;

	public ContractGroupManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Every group slot, enabled or not, in id order.
	 */
	public List<ContractGroup> getGroupList()
		throws SQLException
	{
		List<ContractGroup> result = new ArrayList<ContractGroup>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, enable FROM contract_group ORDER BY id" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ContractGroup group = new ContractGroup();
				group.setId( rs.getInt( 1 ) );
				group.setTitle( rs.getString( 2 ) );
				group.setEnabled( rs.getInt( 3 ) > 0 );
				result.add( group );
			}
		}
		return result;
	}
}
