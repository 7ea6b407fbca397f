package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Address parameters of the contracts, as the address editor of the contract card removes them.
 */
public class AddressManager
{
	private Connection con;

	/**
	 * setup is the server's settings; removing a value needs none of them.
	 */
	public AddressManager( Connection con, Setup setup )
	{
		this.con = con;
	}

	/**
	 * Removes the value of address parameter pid of contract cid (logged as a change by the
	 * system when the parameter keeps its history) and makes the contract's comment again.
	 */
	public void deleteAddressParam( int cid, int pid )
		throws SQLException
	{
		new ContractParameterManager( con ).deleteAddressParam( cid, pid, 0 );
		new CommentPatternManager( con ).updateContractComment( cid );
	}
}
