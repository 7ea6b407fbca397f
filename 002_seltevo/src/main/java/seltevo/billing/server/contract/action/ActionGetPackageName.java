/*
 * Lists the modules attached to the current contract, using the inherited cid field rather than a
 * request parameter. Each module becomes one item element with its id, its title and the client
 * package name of its base module.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetPackageName extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Element packages = createElement(rootNode, "packages");

        for (BGModule module : new ModuleAndServiceManager(con).getContractModules(cid)) {
            Element item = createElement(packages, "item");
            item.setAttribute("id", String.valueOf(module.getId()));
            item.setAttribute("title", module.getTitle());
            item.setAttribute("package", module.getBaseModule().getPackageClient());
        }
    }
}
