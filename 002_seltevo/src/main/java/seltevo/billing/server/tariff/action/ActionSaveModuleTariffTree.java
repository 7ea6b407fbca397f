/*
 * Overwrites the stored XML data of the module tariff tree rows for the module given by mid with
 * the data parameter.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Сохранение XML-данных дерева модуля
 *
 */
public class ActionSaveModuleTariffTree extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int mid = getIntParameter("mid", -1);
        String xml_data = getParameter("data");

        // A missing or non-positive mid, or absent data, makes the action return without touching
        // the database.
        if (mid <= 0 || xml_data == null)
            return;

        String query = null;
        query = "UPDATE module_tariff_tree SET data=? WHERE mid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, xml_data);
        ps.setInt(2, mid);
        ps.executeUpdate();
        ps.close();
    }
}
