/*
 * Deletes a house by id. If any contract_parameter_type_2 row refers to the house through hid, it
 * fails with an error instead.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionDeleteAddressHouse extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        // A negative or missing id does nothing and throws nothing.
        if(id >= 0)
        {
            String query = "SELECT count(*) FROM contract_parameter_type_2 WHERE hid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                // The reference count is checked before the delete, so a referenced house is kept.
                // The result set and statement are closed before the exception is thrown.
                if(rs.getInt(1) > 0)
                {
                    rs.close();
                    ps.close();
                    throw new BGException("Удаление невозможно, такой адрес используется");
                }
            }
            ps.close();

            ps = con.prepareStatement("DELETE FROM address_house WHERE id=?");
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
    }
}
