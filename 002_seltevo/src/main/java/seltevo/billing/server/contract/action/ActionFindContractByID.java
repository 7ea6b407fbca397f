/*
 * Looks up one contract by its numeric id and, if it exists, adds it as a list item titled with
 * the contract title followed by its comment in brackets.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFindContractByID extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
		final int id = getIntParameter("id", -1);
		// A missing id defaults to -1 and is rejected here; 0 passes this check.
		if (id < 0) {
			throw new BGIllegalArgumentException();
		}

		Element contracts = createElement(rootNode, "contracts");

		final String query = "SELECT id, concat( contract.title, ' [ ', contract.comment, ' ] ' ) FROM contract WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		try {
			ps.setInt( 1, id );

			ResultSet rs = ps.executeQuery();
			// When there is no row, the contracts element is left empty and no error is raised.
			if (rs.next()) {
				addListItem(contracts, rs.getString(1), rs.getString(2));
			}
			rs.close();
		} finally {
			ps.close();
		}
	}
}
