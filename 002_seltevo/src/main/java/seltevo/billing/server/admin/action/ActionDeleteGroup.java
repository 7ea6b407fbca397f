/*
 * Deletes a user group by gr_code, then each user_group_entry row that names it as the group or as
 * the parent. An id of zero or less, including a missing id, does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ActionDeleteGroup extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if(id > 0)
        {
            PreparedStatement ps = con.prepareStatement("DELETE FROM user_group WHERE gr_code=?");
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            String query = "DELETE FROM user_group_entry WHERE gr_code=? OR parent_gr_code=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();
        }
    }
}
