/*
 * Describes where a contract sits in the hierarchy by adding a "contract" element under rootNode.
 * Its status attribute comes from getSuperId: 0 gives free, -1 gives super and lists every
 * sub-contract, and any other value gives sub with the mode and the parent as a list item.
 */
package seltevo.billing.server.contract.hierarchy.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.hierarchy.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractInfo extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		if (cid <= 0) {
			throw new BGIllegalArgumentException();
		}

		final Element contractEl = createElement(rootNode, "contract");

		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractByID(cid);
		// An unknown id leaves the element with no attributes and no items.
		if (contract != null) {
			if (contract.getSuperId() == 0) {
				//нет привязки
				contractEl.setAttribute("status", "free");
			} else if (contract.getSuperId() == -1) {
				//договор является родительским
				contractEl.setAttribute("status", "super");
				// The sub-contracts are the rows whose scid equals this contract's id.
				String query = "SELECT id, title, comment, sub_mode FROM contract WHERE scid=?";
				try (PreparedStatement ps = con.prepareStatement(query)) {
					ps.setInt(1, cid);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							int mode = rs.getInt(4);
							// Each item's id is the sub-contract id. Its label starts with [З]
							// when sub_mode is 0 and [Н] otherwise, followed by the title and then
							// the comment in brackets.
							addListItem(contractEl, "sub", rs.getString(1),
									(mode == 0 ? "[З] " : "[Н] ") + rs.getString(2) + " [" + rs.getString(3) + "]");
						}
					}
				}
				return;
			} else {
				//договор дочерний
				contractEl.setAttribute("status", "sub");
				contractEl.setAttribute("mode", String.valueOf(contract.getSubMode()));
				// In this branch getSuperId holds the parent id, so the parent is loaded to fill
				// the super item.
				contract = contractManager.getContractByID(contract.getSuperId());
				addListItem(contractEl, "super", String.valueOf(contract.getID()),
						contract.getTitle() + " [" + contract.getComment() + "]");
			}
		}
	}
}
