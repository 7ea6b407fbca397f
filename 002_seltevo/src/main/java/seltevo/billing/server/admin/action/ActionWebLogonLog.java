/*
 * Builds an XML table of personal-account logon records under rootNode, with one table/data/row
 * element per record followed by page attributes on table. LogonManager fills a SearchResult
 * seeded with the request's page and period. The logType parameter picks successful or failed
 * logons. Each branch casts its records to the matching subtype and reads that subtype's own
 * fields into row attributes.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;
import seltevo.billing.server.model.SearchResult;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 *  Отображение данных по журналу успешных и неуспешных авторизаций в личный кабинет пользователя.
 *
 *  @param <b> logType </b> (ok/bad) - тип данных <br>
 *  @param <b> contracts </b> - идентификатор контракта<br>
 */

public class ActionWebLogonLog extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // The default is "ok"; any other value, not only "bad", selects the failed-logon branch.
        String logType = getParameter("logType", "ok");
        // The value goes to LogonManager unchanged and is null when the parameter is absent.
        String contracts = getParameter("contracts", null);
        Element root = createElement(rootNode, "table");
        Element data = createElement(root, "data");
        Element rowElem = null;

        LogonManager logonManager = new LogonManager(con);
        // Page and period must be set before the search, because the search receives only this
        // object and the contract filter.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<ContractLogonBase>();
        searchResult.setPage(getPage());
        searchResult.setPeriod(getPeriod());
        if("ok".equals(logType)) {
            logonManager.searchLogonOk(contracts, searchResult);
            for(ContractLogonBase contractLogon : searchResult.getList()) {
                // The cast relies on searchLogonOk filling the list with ContractLogonOk entries;
                // any other element type would throw ClassCastException.
                ContractLogonOk contractLogonOk = (ContractLogonOk)contractLogon;
                rowElem = createElement(data, "row");
                rowElem.setAttribute("ip", contractLogonOk.getRemoteIP());
                rowElem.setAttribute("date", TimeUtils.format(contractLogonOk.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                rowElem.setAttribute("sessionId", contractLogonOk.getSessionId());
                rowElem.setAttribute("contract", contractLogonOk.getContractTitle());
                rowElem.setAttribute("passwordType", contractLogonOk.getPasswordType());
            }
        } else {
            logonManager.searchLogonError(contracts, searchResult);
            for(ContractLogonBase contractLogon : searchResult.getList()) {
                ContractLogonError contractLogonError = (ContractLogonError)contractLogon;
                // Joins the error code and the request data, so code 3 with data "login=x" becomes
                // "[3] login=x".
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                sb.append(contractLogonError.getErrorCode());
                sb.append("] ");
                sb.append(contractLogonError.getRequestData());
                rowElem = createElement(data, "row");
                rowElem.setAttribute("ip", contractLogonError.getRemoteIP());
                rowElem.setAttribute("date", TimeUtils.format(contractLogonError.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                rowElem.setAttribute("login", contractLogonError.getLogin());
                rowElem.setAttribute("errorCode", sb.toString());
                rowElem.setAttribute("contract", contractLogonError.getContractTitle());
            }
        }
        // The page attributes come from the page object held by searchResult after the search, not
        // from a fresh getPage() call.
        setPageAttribute(root, searchResult.getPage());
    }

}
