/*
 * Builds an XML table of the contract's logons, either successful or failed depending on logType.
 * A SearchResult carries the requested page and period into LogonManager, whose search call fills
 * its list. Each entry becomes a row element under table/data, and the page is then written back
 * on the table element. Successful rows carry IP, time, session id and password type; failed rows
 * carry IP, time, login and an error text.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;
import seltevo.billing.server.model.SearchResult;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Лог входов под учетной записью договора
 */
public class ActionWebContractLogonLog extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // Any logType other than "ok", a misspelling included, selects the error log.
        String logType = getParameter("logType", "ok");

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        
        LogonManager logonManager = new LogonManager(con);
        
        // The search call fills this same object, so page and period must be set on it before the
        // search.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<ContractLogonBase>();
        searchResult.setPage(getPage());
        searchResult.setPeriod(getPeriod());
        
        if ("ok".equals(logType)) {
            Element row = null;
            logonManager.searchLogonOk(cid, searchResult);
            // Items are cast to the entry type that matches the search called in this branch.
            for (Object item : searchResult.getList()) {
                ContractLogonOk contractLogonOk = (ContractLogonOk)item;

                row = createElement(data, "row");
                row.setAttribute("ip", contractLogonOk.getRemoteIP());
                // Times are written as day.month.year followed by hours, minutes and seconds.
                row.setAttribute("date", TimeUtils.format(contractLogonOk.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("sessionId", contractLogonOk.getSessionId());
                row.setAttribute("passwordType", contractLogonOk.getPasswordType());
            }                   
        } else {
            Element row = null;
            logonManager.searchLogonError(cid, searchResult);
            for (Object item : searchResult.getList()) {
                ContractLogonError contractLogonError = (ContractLogonError)item;
                
                // The error text puts the code in brackets before the request data, so code 3 with
                // data "login=x" gives "[3] login=x".
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                builder.append(contractLogonError.getErrorCode());
                builder.append("] ");
                builder.append(contractLogonError.getRequestData());
                
                row = createElement(data, "row");
                row.setAttribute("ip", contractLogonError.getRemoteIP());
                row.setAttribute("date", TimeUtils.format(contractLogonError.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("login", contractLogonError.getLogin());
                row.setAttribute("errorCode", builder.toString());
            }
        }
        // Uses the page object held by searchResult after the search has run.
        setPageAttribute(table, searchResult.getPage());
    }
}
