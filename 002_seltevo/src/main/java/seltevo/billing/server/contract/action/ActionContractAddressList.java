/*
 * Lists the address parameters of the current contract as items, with the parameter id as the id
 * and the address text as the title.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractAddressList extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		Element list = createElement(rootNode, "list");
		// Both placeholders take the contract id. The contract row is joined by that id, so its
		// parameter group is known.
		String query = "SELECT " +
				" param.pid, param.address" +
				" FROM contract_parameter_type_2 AS param" +
				" LEFT JOIN contract ON contract.id=?" + 
				" LEFT JOIN contract_parameter_group AS gr ON gr.gid=contract.pgid" + 
				" WHERE param.cid=? AND (gr.pid=param.pid OR contract.pgid=0)";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		ps.setInt(2, cid);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			addListItem(list, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();
	}
	
}
