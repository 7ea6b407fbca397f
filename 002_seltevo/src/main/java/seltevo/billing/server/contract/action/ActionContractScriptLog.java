/*
 * Lists script log entries for a contract between the start and end request dates as one XML page.
 * ContractScriptLogManager fetches the entries for the page, the table carries paging attributes,
 * and each row gives cid, time, title and data.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScriptLog;
import seltevo.billing.server.contract.bean.ContractScriptLogManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionContractScriptLog
    extends ActionBase
{
    /**
     * Compiled once per action object and reused for every row's data.
     */
    private Pattern line = Pattern.compile( "\n", Pattern.MULTILINE);
    
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Date end = getDateParameter( "end");
        Date start = getDateParameter( "start");
        Page page = getPage();

        ContractScriptLogManager man = new ContractScriptLogManager( setup);
        List<ContractScriptLog> scriptLogList = man.getScriptLogList( cid, start, end, page);

        Element table = createElement( rootNode, "table");
        // These are read from page after getScriptLogList, so they show whatever that call left
        // there.
        table.setAttribute( "pageCount", String.valueOf( page.getPageCount()));
        table.setAttribute( "recordCount", String.valueOf( page.getRecordCount()));
        table.setAttribute( "pageIndex", String.valueOf( page.getPageIndex()));

        Element data = createElement( table, "data");

        for( ContractScriptLog scriptLog: scriptLogList)
        {
            Element row = createElement( data, "row");
            row.setAttribute( "cid", String.valueOf( scriptLog.getCid()));
            row.setAttribute( "time", TimeUtils.format( scriptLog.getTime(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute( "title", scriptLog.getTitle());
            // Each newline in data is replaced by the literal text u000A so the value stays on one
            // line in the attribute; "a\nb" becomes "au000Ab".
            row.setAttribute( "data", line.matcher( scriptLog.getData()).replaceAll( "u000A"));
        }
    }
}
