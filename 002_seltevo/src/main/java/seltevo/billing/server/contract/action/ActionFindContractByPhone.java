/*
 * Finds contracts that have phone parameter items whose parameter ids are in a caller-given list,
 * optionally narrowed to one phone number. Each contract is written with title, comment, group and
 * current balance. The id list is validated and then placed directly in the query text, while the
 * phone number is bound as a parameter. Balances come from a BalanceUtils on the same connection,
 * all as of one shared timestamp.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

@ActionConType(2)
public class ActionFindContractByPhone extends ActionBase {
	@Override
    public void doAction() throws java.sql.SQLException, BGException {
		String parameters = getParameter("parameters");
		Element contracts = createElement(rootNode, "contracts");

		// A missing or blank list is rejected before any query is built.
		if (parameters == null || parameters.trim().length() == 0) {
			throw new BGIllegalArgumentException();
		}

		// the id list is put into the query text, so only numeric ids are accepted
		if (!parameters.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")) {
			// For example " 3, 5,-2 " passes, while "3;5" or "3," are rejected.
			throw new BGIllegalArgumentException();
		}

		String phone = getParameter("phone");
		// An empty phone is treated as absent, so all phones of the listed parameters match.
		if (phone != null && phone.length() == 0) {
			phone = null;
		}
		
		// The configured prefix, "7" by default, is prepended, so phone 9001234567 is searched as
		// 79001234567.
		String phoneSearchPrefix = setup.get("phone.search.prefix", "7");
		
		if (phone != null) {
			phone = phoneSearchPrefix + phone;
		}

		StringBuilder sb = new StringBuilder();
		// DISTINCT is needed because one contract can join several matching phone items.
		sb.append("SELECT DISTINCT contract.id, contract.title, contract.comment, contract.gr ");
		sb.append("FROM contract LEFT JOIN ");
		sb.append("contract_parameter_type_phone_item");
		// The t2.pid condition in WHERE drops contracts with no phone item, so this join behaves
		// like an inner join.
		sb.append(" AS t2 ON contract.id=t2.cid WHERE t2.pid in ( ");
		sb.append(parameters);
		sb.append(")");

		if (phone != null) {
			sb.append(" AND t2.phone=?");
		}

		int index = 1;
		PreparedStatement ps = con.prepareStatement(sb.toString());
		try {
		if(phone != null) {
			ps.setString(index++, phone);
		}

		// One timestamp is shared by all rows, so every balance is computed as of the same moment.
		Date now = new Date();
		BalanceUtils balanceUtils=new BalanceUtils(con);
		ResultSet rs = ps.executeQuery();
		while(rs.next()){
			int contractId = rs.getInt( 1 );
			Element element = createElement(contracts, "item");
			element.setAttribute("id", String.valueOf(contractId));
			element.setAttribute("title", rs.getString(2));
			element.setAttribute("comment", rs.getString(3));
			element.setAttribute("group", String.valueOf(rs.getLong(4)));
			element.setAttribute( "balance", String.valueOf( balanceUtils.getBalance( now, contractId ) ) );
		}
		rs.close();
		} finally {
			ps.close();
		}
	}
}
