/*
 * Lists the memos returned for the current contract: doAction loads them into memoList, which
 * setDataForXslt turns into a memo and table structure and setDataToRequest passes on unchanged.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

@ActionConType(2)
public class ActionMemoTable extends ActionBase {
	private List<ContractMemo> memoList = null;
	
	public void doAction() throws SQLException, BGException {
		ContractMemoManager memoManager = new ContractMemoManager(con);
		memoList = memoManager.getUserMemoList(cid);
		
		setData();
	}

	protected void setDataForXslt() {
		Element memo = createElement(rootNode, "memo");
		Element table = createElement(memo, "table");
		// One row per memo with its ID, subject as title and time formatted to the second; no
		// visibility check is made here.
		for (ContractMemo contractMemo : memoList) {
			Element element = createElement(table, "row");
			element.setAttribute("id", String.valueOf(contractMemo.getId()));
			element.setAttribute("title", contractMemo.getSubject());
			element.setAttribute("date", TimeUtils.format(contractMemo.getTime(), "dd.MM.yyyy HH:mm:ss"));
		}
	}
	protected void setDataToRequest() {
		dataMap.put("memoList", memoList);
	}
}
