/*
 * Collects the dispatch types that can be offered when adding a subscription to a contract and
 * writes them as item elements under data/type. Common types with mid 0 come first. They are
 * followed by the types of each module attached to the contract, in the order getContractModules
 * returns them. One statement and result set are reused across all the queries.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractDispatchAddEditor extends ActionContractDispatch
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // A negative or missing cid returns without output, and no queries are run.
        int cid = this.getIntParameter("cid", -1);
        if(cid < 0)
            return;
     
        Element data = createElement(rootNode, "data");
        Element type = createElement(data, "type");
        
        ResultSet rs = null;
        
        ModuleAndServiceManager msu = new ModuleAndServiceManager(this.con);
        
        // Types with mid 0 belong to no module and are offered for every contract.
        String query = "SELECT * FROM user_dispatch_reference WHERE mid=0";
        PreparedStatement ps = this.con.prepareStatement(query);
        rs = ps.executeQuery();
        while(rs.next()){
            Element item = createElement(type, "item");
            item.setAttribute("id", rs.getString("id"));
            item.setAttribute("title", rs.getString("module") + " - " + rs.getString("title"));
            item.setAttribute("clientClassName", rs.getString("client_class_name"));
            item.setAttribute("mid", rs.getString("mid"));
        }
        
        for(BGModule module: msu.getContractModules(cid)){
            // The module id is a number taken from BGModule and is placed straight into the query
            // text.
            query = "SELECT * FROM user_dispatch_reference WHERE mid=" + module.getId();
            // The previous result set and statement are closed before being replaced. The first
            // query's resources are released here on the first module, or at the end when the
            // contract has no modules.
            rs.close();
            ps.close();
            ps = this.con.prepareStatement(query);
            rs = ps.executeQuery();
            while(rs.next()){
                Element item = createElement(type, "item");
                item.setAttribute("id", rs.getString("id"));
                item.setAttribute("title", rs.getString("module") + " - " + rs.getString("title"));
                item.setAttribute("clientClassName", rs.getString("client_class_name"));
                item.setAttribute("mid", rs.getString("mid"));
            }
        }
        
        rs.close();
        ps.close();
    }
    
}
