/*
 * Returns two tables for a contract's credit limit: a paged history of limit changes from
 * log_contract_limit with the contract's current limit attached, and an unpaged list of scheduled
 * limit change tasks from LimitManager. The history query asks MySQL to count all matching rows,
 * so the page can report the total after the paged select.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitChangeTask;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionContractLimit extends ActionBase{

    @Override
    public void doAction() throws SQLException, BGException{

        // A negative or missing cid returns with no output; 0 is still queried.
        int cid = getIntParameter( "cid", -1 );
        if( cid < 0 )
            return;

        Page page = getPage();

        /*
         * вывод данных из таблицы log_contract_limit
         */

        int view = getIntParameter( "view", 1 );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // view 1 sorts the log oldest first and any other value newest first; the page's first
        // record number and size fill the LIMIT offset and row count.
        String query = "SELECT SQL_CALC_FOUND_ROWS dt, uid, nvalue, comment, days" +
                " FROM log_contract_limit" +
                " WHERE cid=? ORDER BY dt " + (view == 1 ? "ASC " : "DESC ") +
                "LIMIT ?, ?";
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs;
        try {
            ps.setInt( 1, cid );
            ps.setInt( 2, page.getPageFirstRecordNumber() );
            ps.setInt( 3, page.getPageSize() );
            rs = ps.executeQuery();
            while( rs.next() ) {
                Element element = createElement( data, "row" );
                element.setAttribute( "f0", formatFullDate( rs.getTimestamp( 1 ) ) );
                User user = UserMap.getUser( rs.getInt( 2 ) );
                // The system (0, LimitRestorer) and the subscriber (-1) are no users.
                element.setAttribute( "f1", user != null ? user.getName() : "?????" );
                element.setAttribute( "f2", rs.getString( 3 ) );
                element.setAttribute( "comment", rs.getString( 4 ) );
                element.setAttribute( "days", rs.getString( 5 ) );
            }
            rs.close();
        } finally {
            ps.close();
        }

        // Has to run after the paged select on the same connection, since it reads the total
        // stored by SQL_CALC_FOUND_ROWS, which a later query would replace.
        page.processFoundRows( con );
        setPageAttribute( table, page );
        
        // closesumma becomes the limitValue attribute on the history table; when no contract row
        // exists the attribute is left out.
        query = "SELECT closesumma FROM contract WHERE id=?" ;
        ps = con.prepareStatement( query );
        try {
            ps.setInt( 1, cid );
            rs = ps.executeQuery();
            while(rs.next()) {
                table.setAttribute( "limitValue", rs.getString( 1 ) );
            }
            rs.close();
        } finally {
            ps.close();
        }

        Element table1 = createElement( rootNode, "table_lp" );
        data = createElement( table1, "data" );


        List <LimitChangeTask> tasks = new LimitManager(con).getContractMoveTasks(cid); 
        
        for( LimitChangeTask task : tasks ) {
            Element row = createElement( data, "row" );
            
            User user = UserMap.getUser( task.getUserId() );
            row.setAttribute( "id", String.valueOf( task.getId() ));
            row.setAttribute( "f0", TimeUtils.format( task.getDate(), "dd.MM.yyyy" ));
            row.setAttribute( "f1", user != null ? user.getName() : "?????" );
            // The sub sum is negated for display, so a stored -500 is shown as 500.
            row.setAttribute( "f2", Utils.formatBigDecimalSumm( task.getSubSumm().negate() ));
            // The flag from isCreateByContract is sent as "1" or "0".
            row.setAttribute( "f3", task.isCreateByContract() ? "1" : "0");
        }
    }

}
