package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Clears one bit of the group bitmask of a contract.
 */
public class ActionClearContractGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		long value = getLongParameter("value", -1L);
		// The bit index and the contract id must both be present and not negative. Otherwise
		// nothing is updated.
		if (id > -1 && value > -1) {
			// The parameter is a bit index, not a mask. For example, value 3 clears bit 3, so gr
			// becomes gr & ~8.
			PreparedStatement ps = con.prepareStatement("UPDATE contract set gr=gr&~(1<<?) where id=?");
			try {
				ps.setLong(1, value);
				ps.setInt(2, id);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}
}
