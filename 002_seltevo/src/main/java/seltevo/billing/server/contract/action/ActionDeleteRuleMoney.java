package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes one contract_delete_money rule by id (the money counterpart of ActionDeleteRuleTime).
 */
public class ActionDeleteRuleMoney extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
		PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_delete_money WHERE id=?" );
		ps.setInt( 1, getIntParameter( "id", -1 ) );
		ps.executeUpdate();
		ps.close();
    }
}
