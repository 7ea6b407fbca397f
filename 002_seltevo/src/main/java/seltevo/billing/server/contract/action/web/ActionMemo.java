/*
 * Shows one memo chosen by the id parameter, which defaults to -1. Its subject, time and comment
 * appear only when it belongs to the current contract and is visible.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionMemo extends ActionBase {
	private ContractMemo contractMemo = null;
	private int id = -1;
	
	public void doAction() throws SQLException, BGException {
		id = getIntParameter("id", -1);

		ContractMemoManager memoManager = new ContractMemoManager(con);
		contractMemo = memoManager.getMemo(id);

		setData();
	}

	protected void setDataForXslt() {
		Element memo = createElement(rootNode, "memo");
		if (id != -1) {
			memo.setAttribute("id", String.valueOf(id));
			// If the memo is absent, belongs to another contract or is hidden, the element keeps
			// only the requested id.
			if (contractMemo != null && contractMemo.getContractId() == cid) {
				if (contractMemo.isVisibled()) {
					memo.setAttribute("title", contractMemo.getSubject());
					memo.setAttribute("date", TimeUtils.format(contractMemo.getTime(), "dd.MM.yyyy HH:mm:ss"));
					memo.setAttribute("comment", contractMemo.getComment());
				}
			}
		}
	}
	protected void setDataToRequest() {
		if (id != -1) {
			// The key first holds the Integer ID and is replaced by the memo object only when both
			// checks pass, so readers must handle either type.
			dataMap.put("contractMemo", id);
			if (contractMemo != null && contractMemo.getContractId() == cid) {
				if (contractMemo.isVisibled())
					dataMap.put("contractMemo", contractMemo);
			}
		}
	}
}
