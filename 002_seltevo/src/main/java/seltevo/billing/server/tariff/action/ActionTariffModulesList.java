/*
 * Lists the modules that ship a tariff description resource, as id/title items under a list
 * element. It first scans the loaded modules for a classpath XML file named after each one. It
 * then reads the ids and titles of those modules from the module table, ordered by title.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.Server;
import seltevo.billing.server.module.BGModule;
import seltevo.billing.server.module.BGModuleManager;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Список модулей, для которых есть описание тарифа
 *
 */
public class ActionTariffModulesList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        Element list = createElement(rootNode, "list");

        List<BGModule> modules = BGModuleManager.getModules();
        // Accumulates quoted, comma-separated names for the SQL IN clause; with modules a and b
        // both having an XML file, it ends as 'a','b'.
        String files = "";
        for (BGModule module : modules) {
            URL url = Server.class.getResource("/seltevo/billing/common/tariff/" + module.getName() + ".xml");
            if (url != null) {
                if (!files.equals(""))
                    files += ",";
                files += "'" + module.getName() + "'";
            }
        }

        // With no such module the list stays empty ("IN ( )" is no valid SQL).
        if (files.equals(""))
            return;

        // DISTINCT keeps one item per id and title pair.
        String query =
                "SELECT DISTINCT module.id, module.title "
                + "FROM module "
                + "WHERE module.name IN ( " + files + " ) "
                + "ORDER BY module.title";

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next())
                addListItem(list, rs.getString(1), rs.getString(2));
        }
    }
}
