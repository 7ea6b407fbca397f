/*
 * Shows a contract's web request limit and last logon in the XML response, and can change either
 * one first. The contract id must be positive. A "reset" of 1 unblocks the contract, and a
 * positive "mode" rewrites its stored limit. The limit and request count are then read back, so
 * the "web_limit" element shows any change just made. An "unlock" of 1 likewise deletes the
 * last-logon record before it is read.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.LogonManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionWebRequestLimit extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if( cid <= 0 )
            throw new BGIllegalArgumentException();

        WebRequestCounter counter = new WebRequestCounter( setup );
        if( "1".equals( getParameter( "reset" ) ) )
            counter.unblock( cid );

        // A missing or non-positive mode leaves the stored limit untouched. Mode 1 and any unknown
        // value select the configured limit.
        int mode = getIntParameter( "mode", 0 );
        if( mode > 0 )
        {
            switch( mode )
            {
                case 2:
                    // без ограничения
                    counter.updateRequestCount( cid, WebRequestCounter.LIMIT_UNLIMIT );
                    break;

                // With no "limit" parameter, -1 is passed as the fixed limit.
                case 3:
                    // фиксируем лимит
                    counter.updateRequestCount( cid,
                        getIntParameter( "limit", -1 ) );
                    break;

                case 1:
                default:
                    // лимит из конфигурации
                    counter.updateRequestCount( cid, WebRequestCounter.LIMIT_BY_CONFIG );
                    break;
            }
        }

        int configLimit = counter.getRequestLimit();

        int limit = counter.getRequestLimit( cid );
        int count = counter.getRequestCount( cid );

        // A negative per-contract limit falls back to the configured one. For example, limit -1
        // with configLimit 100 and count 40 gives lim 100 and status true.
        int lim = limit < 0 ? configLimit : limit;

        boolean status;
        // An unlimited limit allows requests whatever the count.
        if( lim == WebRequestCounter.LIMIT_UNLIMIT )
            status = true;
        else
            status = count < lim;

        Element limitEl = createElement( rootNode, "web_limit" );
        limitEl.setAttribute( "configLimit", String.valueOf( configLimit ) );
        limitEl.setAttribute( "limit", String.valueOf( limit ) );
        limitEl.setAttribute( "count", String.valueOf( count ) );
        // The status is written inverted: "0" means the count is under the limit, "1" means it has
        // reached it. For example, count 100 and lim 100 give "1".
        limitEl.setAttribute( "status", status ? "0" : "1" );

        LogonManager logonManager = new LogonManager( con );

        // Deletion runs before the read below, so that read sees the state after the unlock.
        if( "1".equals( getParameter( "unlock" ) ) )
            logonManager.deleteContractLogonLast( cid );

        ContractLogonLast contractLogonLast = logonManager.getContractLogonLast(cid);

        if(contractLogonLast != null) {
            Element lastLogonEl = createElement(rootNode, "lastLogon");
            lastLogonEl.setAttribute("ip", contractLogonLast.getRemoteIP());
            lastLogonEl.setAttribute("counter", String.valueOf(contractLogonLast.getCounter()));
            lastLogonEl.setAttribute("datetime", TimeUtils.format( contractLogonLast.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
        }
    }
}
