/*
 * Sets a contract's fc value through ContractManager and then appends a row to log_contract_face
 * recording the change. Values other than 0 or 1 are ignored.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Изменение типа лица договора с записью в лог.
 */

public class ActionSetFcContract extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
        int fc = getIntParameter("value", -1);

        // Only 0 and 1 are accepted, and cid must not be negative.
        if(cid > -1 && (fc == 0 || fc == 1) )
        {
            ContractManager contractManager = new ContractManager(con);
            Contract contract = contractManager.getContractByID(cid);
        	contract.setFc(fc);
        	// The contract row is updated before the log row is written.
        	contractManager.updateContract(contract);

        	// The positional insert relies on the table's column order: current time, user id, new
        	// value, contract id.
        	String query = "INSERT INTO log_contract_face VALUES ( now(), ?, ?, ? )";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, userID);
            ps.setInt(2, fc);
            ps.setInt(3, cid);

            ps.executeUpdate();
            ps.close();
        }
    }
}
