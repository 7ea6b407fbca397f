/*
 * Reads the ma_id values granted to one user group from user_group_access and passes the collected
 * list to the inherited getModulesActions.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActionGetGroupActions extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int gid = getIntParameter("gid", -1);
        // A missing or non-positive gid produces no query and no call.
        if(gid > 0){
            String query = "SELECT ma_id FROM user_group_access WHERE gr_code=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, gid);
            List<String> groupActions = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                groupActions.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            // The list is passed even when it is empty because the group has no rows.
            getModulesActions(groupActions);
        }
    }
}
