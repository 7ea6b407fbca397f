/*
 * Answers with the services of the module given by "mid", defaulting to -1. When treeMode is true
 * it builds the inherited service tree, filtered by the onlyUsing parameter; otherwise it appends
 * the flat list from getListServicesFromModule to the root.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

/**
 * Получение списка услуг данного модуля.
 *
 */
public class ActionModuleServices extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int mid = getIntParameter("mid", -1);
        boolean treeMode = getBooleanParameter("treeMode", false);

        if (treeMode) {
            int onlyUsing = getIntParameter("onlyUsing", 0);
            //построение дерева услуг
            treeServices(mid, onlyUsing);
        } else {
            rootNode.appendChild(getListServicesFromModule(mid));
        }
    }
}
