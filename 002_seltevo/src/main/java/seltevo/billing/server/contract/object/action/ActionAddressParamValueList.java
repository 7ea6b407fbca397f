package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Lists the contract's objects, each with its stored address parameter values as child items.
 */
public class ActionAddressParamValueList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // <objects>
        Element list = createElement(rootNode, "objects");

        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM object WHERE cid=?");
            // Prepared once outside the loop and re-bound for each object.
            PreparedStatement addrPS = con.prepareStatement("SELECT param_id, address FROM object_param_value_address WHERE object_id=?"))
        {
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                int id = rs.getInt(1);
                Element object = addListItem(list, "object", String.valueOf(id), rs.getString(2));

                addrPS.setInt(1, id);
                ResultSet rs2 = addrPS.executeQuery();
                while(rs2.next())
                {
                    addListItem(object, "address", rs2.getString(1), rs2.getString(2));
                }
                // Closed on every pass because each object opens a new result set.
                rs2.close();
            }
            rs.close();
        }
    }
}
