/*
 * Serves two requests about a contract's limit management. With a list parameter it returns the
 * limit moves between two dates, each with a status label. Otherwise log() returns the current
 * management mode and a paged history of mode changes. Unlike the found-rows counter used
 * elsewhere, the page total here comes from a separate COUNT(*) query run after the paged select.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionContractLimitManage extends ActionBase{
    @Override
    public void doAction() throws SQLException, BGException{
        int cid = getIntParameter( "cid", -1 );
        // A cid of 0 or below, or a missing one, ends with no output.
        if( cid <= 0 ) {
            return;
        }
        if( getParameter( "list" ) != null ){
            // The date parameters are turned into Calendar values, the form getUserLimitMove takes
            // for its period.
            Calendar date1 = TimeUtils.convertDateToCalendar( getDateParameter( "date1" ) );
            Calendar date2 = TimeUtils.convertDateToCalendar( getDateParameter( "date2" ) );

            LimitManager lm = new LimitManager( con );
            List<LimitManager.UserLimitMove> moveList = lm.getUserLimitMove( cid, date1, date2 );

            Element table = createElement( rootNode, "table" );
            Element data = createElement( table, "data" );

            for( LimitManager.UserLimitMove m : moveList ) {
                Element row = createElement( data, "row" );
                row.setAttribute( "id", String.valueOf( m.getId() ) );
                row.setAttribute( "summ", Utils.formatCost( new BigDecimal( m.getSumm() ) ) );
                row.setAttribute( "date1", TimeUtils.formatDate( m.getDate1() ) );
                row.setAttribute( "date2", TimeUtils.formatDate( m.getDate2() ) );
                // The three LimitManager constants map to not repaid, partly repaid and repaid;
                // any other status falls to the default overdue label.
                switch( m.getStatus() ){
                    case LimitManager.MOVE_NOT_REPAID: {
                        row.setAttribute( "status", "не погашено" );
                        break;
                    }
                    case LimitManager.MOVE_PART_REPAID: {
                        row.setAttribute( "status", "частично погашено" );
                        break;
                    }
                    case LimitManager.MOVE_REPAID: {
                        row.setAttribute( "status", "погашено" );
                        break;
                    }
                    default: {
                        row.setAttribute( "status", "просрочено" );
                        break;
                    }

                }/* 0 - не погашено, 1 - частично погашено, 2- погашено*/
            }
        } else {
            log();
        }
    }

    public void log() throws SQLException{
        Page page = getPage();

        // order 1 sorts the history oldest first, any other value newest first.
        int order = getIntParameter( "order", 1 );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // Each row returned overwrites mode, so the last one wins; with no row the attribute is
        // absent.
        String query = "SELECT mode FROM contract_limit_manage_mode WHERE cid=?";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, cid );
        ResultSet rs = ps.executeQuery();
        while( rs.next() ) {
            table.setAttribute( "mode", rs.getString( 1 ) );
        }
        rs.close();
        ps.close();

        query = "SELECT dt, uid, mode" +
                " FROM log_contract_limit_manage_mode" +
                " WHERE cid=? ORDER BY dt " + (order == 1 ? "ASC " : "DESC ") +
                "LIMIT ?, ?";
        ps = con.prepareStatement( query );
        ps.setInt( 1, cid );
        ps.setInt( 2, page.getPageFirstRecordNumber() );
        ps.setInt( 3, page.getPageSize() );
        rs = ps.executeQuery();
        while( rs.next() ) {
            Element element = createElement( data, "row" );
            element.setAttribute( "date", formatFullDate( rs.getTimestamp( 1 ) ) );
            User u = UserMap.getUser( rs.getInt( 2 ) );
            String user;
            if (u != null) user = u.getTitle(); else user = "?????";
            element.setAttribute( "user", user );
            // Mode 0 gets the unblocked label and any other value the blocked one.
            element.setAttribute( "value", rs.getInt( 3 ) == 0 ? "разблокировано" : "заблокировано" );
        }
        rs.close();
        ps.close();

        // The total is counted over all rows for the contract so paging can report it alongside
        // the limited page.
        query = "SELECT COUNT(*) FROM log_contract_limit_manage_mode where cid=? ";
        ps = con.prepareStatement( query );
        ps.setInt( 1, cid );
        rs = ps.executeQuery();
        int records = 0;
        while( rs.next() ) {
            records = rs.getInt( 1 );
        }
        rs.close();
        ps.close();
        // The record count is set before setPageAttribute writes the paging data, and allRecord
        // repeats the same total.
        page.setRecordCount( records );
        setPageAttribute( table, page );
        table.setAttribute( "allRecord", String.valueOf( records ) );

    }

}
