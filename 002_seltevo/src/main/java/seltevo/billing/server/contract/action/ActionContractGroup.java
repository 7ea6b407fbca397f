/*
 * Writes the enabled contract groups, sorted by title, as group items under a groups element. It
 * then marks the contract's stored gr value on that element as its selected attribute. A negative
 * or missing cid produces no output at all.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionContractGroup extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        final int cid = getIntParameter("cid", -1);
        if(cid < 0)
            return;

        Element groups = createElement(this.rootNode, "groups");

        // Disabled groups are left out, so a selected value can refer to a group that is not in
        // the list.
        String query = "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY title";
        Statement st = this.con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while(rs.next())
        {
            addListItem(groups, "group", rs.getString(1), rs.getString(2));
        }
        rs.close();
        st.close();

        query = "SELECT gr FROM contract WHERE id=?";
        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, cid);
        rs = ps.executeQuery();
        // If no contract row matches, selected is never set; if more than one did, the last would
        // win.
        while(rs.next())
        {
            groups.setAttribute("selected", rs.getString(1));
        }
        rs.close();
        ps.close();
    }
}
