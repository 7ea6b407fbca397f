/*
 * Checks whether another contract already uses the same house, flat and room in an address
 * parameter. Any clash is marked on the response root.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionCheckAddressInfo extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int pid = getIntParameter("pid", -1);
		int cid = getIntParameter("cid", -1);
		String flat = getParameter("flat");
		int hid = getIntParameter("hid", -1);
		String room = getParameter("room", "").trim();
		
		// house.need_check turns the check on. When it is zero or negative, address.unique.check
		// is used instead.
		int need_check = setup.getInt("house.need_check", 0);
		if (need_check <= 0) 
			need_check = setup.getInt("address.unique.check", 0);

		if (pid < 0 || cid < 0 || hid == -1)
			return;
		
		// With the check off or no flat given, the method returns and the root gets no status.
		if (need_check <= 0 || flat == null || flat.length() <= 0)
			return;
		
		String query = "SELECT contract.title" +
				" FROM contract_parameter_type_2 AS cp" +
				" LEFT JOIN contract ON cp.cid=contract.id" + 
				" WHERE " +
				" cp.cid!=? " + 
				" AND cp.hid=?" +
				" AND cp.flat=?" +
				" AND cp.room=?";
		
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		ps.setInt(2, hid);
		ps.setString(3, flat);
		ps.setString(4, room);
		ResultSet rs = ps.executeQuery();
		
		StringBuilder contract = new StringBuilder();
		int cnt = 0;
		while (rs.next()) {
			// Only the first three titles are collected, joined by ", ".
			if (++cnt < 4) {
				if(contract.length() > 0){
					contract.append(", ");
				}
				contract.append(rs.getString(1));
			}
		}
		rs.close();
		ps.close();
			
		// With more than three matches the title list is dropped and only the count is reported.
		// For example, 5 matches give count 5 and an empty contract, while 2 give "A, B".
		if (cnt > 3) {
			contract = new StringBuilder();
		}
		if (cnt > 0 ) {
			rootNode.setAttribute("status", "error");
			rootNode.setAttribute("count", String.valueOf(cnt));
			rootNode.setAttribute("contract", contract.toString());
		}
				
	}

}
