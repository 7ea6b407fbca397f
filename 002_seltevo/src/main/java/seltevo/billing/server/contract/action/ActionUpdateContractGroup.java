/*
 * Adds a contract to a group by setting one bit in the contract's gr bitmask with a single
 * parameterised UPDATE.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Изменение группы
 *
 */
public class ActionUpdateContractGroup extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        int value = getIntParameter("value", -1);

        // A missing or negative id or group value makes the action return quietly, without an
        // error.
        if (id < 0 || value < 0)
            return;

        // The OR keeps the existing bits. For value 3 it sets bit 1<<3 = 8, so gr 5 becomes 13,
        // and repeating the call leaves 13 unchanged.
        String query = "UPDATE contract SET gr=gr|(1<<?) WHERE id=?";

        PreparedStatement ps = con.prepareStatement(query);
        try
        {
            ps.setInt(1, value);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
        finally
        {
            // Closing in finally releases the statement even when executeUpdate throws.
            ps.close();
        }
    }
}
