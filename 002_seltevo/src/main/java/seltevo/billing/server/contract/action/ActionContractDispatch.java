/*
 * Lists a contract's dispatch subscriptions as table/data/row elements, each joined to its
 * reference type. The class also supplies chengeAddress and getDispatchType, which the dispatch
 * editor subclasses build on. getDispatchType looks up a row by both dispatch id and contract.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractDispatch extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // The contract comes from the cid request parameter, and a negative or missing value
        // returns without any output.
        int cid = this.getIntParameter("cid", -1);
        if (cid < 0)
            return;
        
        Element table = createElement(rootNode, "table");
        
        Element data = createElement(table, "data");

        ResultSet rs = null;
        // The LEFT JOIN keeps dispatches whose type has no reference row; their t2 columns come
        // back null.
        String query = "SELECT t1.id, t1.mails, t1.title, t1.status, t2.module, t2.title, t2.client_class_name, t2.mid FROM user_dispatch as t1 LEFT JOIN user_dispatch_reference as t2 ON t1.type=t2.id WHERE cid=?";
        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        while (rs.next())
        {
            Element element = createElement(data, "row");
            element.setAttribute("title", rs.getString("t1.title"));
            
            element.setAttribute("type", rs.getString("t2.module") + " - " + rs.getString("t2.title"));
            
            element.setAttribute("address", chengeAddress(rs.getString("t1.mails")));
            // Only status 1 and status 0 get a label; any other value leaves the status attribute
            // off.
            if(rs.getInt("t1.status") == 1)
            {
                element.setAttribute("status", "активна");
            } else if(rs.getInt("t1.status") == 0)
            {
                element.setAttribute("status", "неактивна");                
            }
            
            element.setAttribute("id", rs.getString("t1.id"));
            
            element.setAttribute("clientClassName", rs.getString("t2.client_class_name"));
            element.setAttribute("mid", rs.getString("t2.mid"));
        }
        rs.close();
        ps.close();
    }
    
    public String chengeAddress(String address)
    {
        // The newline-separated mail list becomes a comma-separated one, so "a\nb" turns into
        // "a,b"; carriage returns are left as they are.
        return address.replace("\n", ",");
    }
    
    /**
     * Returns "module - title" for the dispatch, or null when no dispatch with that id belongs to
     * the contract. Callers use this as an ownership check. If several rows matched, the last one
     * would win.
     */
    public String getDispatchType(int id, int cid) throws SQLException
    {
        String result = null;
        ResultSet rs = null;
        String query = "SELECT t2.title, t2.module FROM user_dispatch as t1 LEFT JOIN user_dispatch_reference as t2 ON t1.type=t2.id WHERE cid=? AND t1.id=?";
        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, id);
        rs = ps.executeQuery();
        while (rs.next()){
            result = rs.getString("t2.module") + " - " + rs.getString("t2.title");
        }
        rs.close();
        ps.close();
        return result;
    }
}
