package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;

/**
 * Deletes the memo id of the contract.
 */
public class ActionDeleteContractMemo extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException
	{
		new ContractMemoManager( con ).deleteMemo( getIntParameter( "id", -1 ), cid );
	}
}
