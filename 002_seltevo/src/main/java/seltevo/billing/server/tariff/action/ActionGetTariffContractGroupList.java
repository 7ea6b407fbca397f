/*
 * Lists the contract groups with enable = 1, ordered by id, through buildListItem under the name
 * "groups".
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

public class ActionGetTariffContractGroupList extends ActionBase {
	@Override
	public void doAction() throws SQLException {
		String query = "SELECT id, title FROM contract_group WHERE enable = 1 ORDER BY id";
		buildListItem(query, "groups");
	}
}
