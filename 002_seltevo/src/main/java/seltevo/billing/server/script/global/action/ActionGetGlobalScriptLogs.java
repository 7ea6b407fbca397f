/*
 * Returns one page of global script run logs between the start and end dates as a table with
 * paging counts. Each entry's multi-line text is flattened so it fits in an attribute.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptLog;
import seltevo.billing.server.script.global.bean.GlobalScriptLogManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionGetGlobalScriptLogs extends ActionBase {
	private Pattern line;

	public ActionGetGlobalScriptLogs() {
		// Matches every newline; MULTILINE changes nothing here because the pattern has no
		// anchors.
		line = Pattern.compile("\n", java.util.regex.Pattern.MULTILINE);
	}

	@Override
	public void doAction() throws SQLException, BGException {
		Date end = getDateParameter("end");
		Date start = getDateParameter("start");

		Page page = getPage();

		GlobalScriptLogManager man = new GlobalScriptLogManager(setup);

		// Only the start date's month table is read, so a range that spans months shows just that
		// month. A missing start gives an empty list.
		List<GlobalScriptLog> scriptLogList = man.getScriptLogList(cid, start, end, page);

		Element table = createElement(rootNode, "table");
		// Paging counts are read after the query because the log manager updates the page's
		// found-row count.
		table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
		table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
		table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));

		Element data = createElement(table, "data");

		for (GlobalScriptLog scriptLog : scriptLogList) {
			Element row = createElement(data, "row");
			row.setAttribute("time", TimeUtils.format(scriptLog.getTime(), "dd.MM.yyyy HH:mm:ss"));
			row.setAttribute("title", scriptLog.getTitle());
			// Each newline becomes the literal text u000A, so two lines a and b give au000Ab.
			row.setAttribute("data",
					line.matcher(scriptLog.getData()).replaceAll("u000A"));
		}
	}
}
