/*
 * Returns one time rule from contract_delete_time, chosen by the tcid request parameter, as
 * service elements under a rule element. It has the same shape as the money rule but without a
 * money column. An empty rule element results when nothing matches, and a negative tcid adds
 * nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionCopyRuleTime extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int tcid = getIntParameter( "tcid", -1 );
        // The default -1 skips the query; a tcid of 0 is still looked up.
        if( tcid > -1 )
        {
            String query = null;
            Element rule = createElement( rootNode, "rule" );

            query = "SELECT id, name, date1, date2, time, gr, comment FROM contract_delete_time WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, tcid );
            ResultSet rs = ps.executeQuery();

            // Each row becomes a service element; dates are formatted by ActionBase.formatDate and
            // the rest are copied as strings.
            while( rs.next() )
            {
                Element service = createElement( rule, "service" );
                service.setAttribute( "id", rs.getString( 1 ) );
                service.setAttribute( "name", rs.getString( 2 ) );
                service.setAttribute( "date1", formatDate( rs.getDate( 3 ) ) );
                service.setAttribute( "date2", formatDate( rs.getDate( 4 ) ) );
                service.setAttribute( "time", rs.getString( 5 ) );
                service.setAttribute( "gr", rs.getString( 6 ) );
                service.setAttribute( "comment", rs.getString( 7 ) );
            }
            rs.close();
            ps.close();
        }
    }
}
