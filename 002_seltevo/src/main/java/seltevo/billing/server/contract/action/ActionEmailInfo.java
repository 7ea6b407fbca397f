/*
 * Reads one email parameter of a contract, chosen by cid and pid, from contract_parameter_type_3,
 * along with its linked mail ids from contract_parameter_type_3_mail. The parameter row's id feeds
 * the second query. The joined mail ids and the row id become attributes of the root node, and the
 * email text is split into lines under email_list.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionEmailInfo extends ActionBase
{
    public void doAction() throws SQLException
    {
        // This local cid comes from the request and shadows the contract id inherited from
        // ActionBase.
        int cid = getIntParameter("cid", -1);
        int pid = getIntParameter( "pid", -1 );

        // Both parameters must be given; either one left at -1 produces no output.
        if(cid > -1 && pid > -1)
        {   
            String query = "SELECT * FROM contract_parameter_type_3 WHERE cid=? AND pid=?";
            PreparedStatement ps = con.prepareStatement(query);
            try {
            ps.setInt( 1, cid );
            ps.setInt( 2, pid );

            ResultSet rs = ps.executeQuery();
            StringBuffer buf = new StringBuffer();

            query = "SELECT mailid FROM contract_parameter_type_3_mail WHERE eid=? ";
            PreparedStatement ps_mail = con.prepareStatement(query);
            try {
            // Only the first matching parameter row is used; with no row, the root node gets no
            // attributes and no email_list.
            if(rs.next())
            {
                ps_mail.setInt(1, rs.getInt("id"));
                ResultSet rs1 = ps_mail.executeQuery();
                buf.setLength(0);
                while(rs1.next())
                {
                    // A comma goes before every id except the first, so mail ids 4 and 9 give
                    // "4,9".
                    if(buf.length() > 0) buf.append(",");
                    buf.append(rs1.getString("mailid"));
                }

                rootNode.setAttribute("id", rs.getString("id") );
                rootNode.setAttribute("buf", buf.toString());
                Element emailList = createElement(rootNode, "email_list");
                // The stored email text is split into lines by ActionBase.stringToLines, with
                // email_list as the parent element.
                stringToLines(emailList, rs.getString("email"));
                rs1.close();
            }
            } finally { ps_mail.close(); }

            rs.close();
            } finally { ps.close(); }
        }
    }
}
