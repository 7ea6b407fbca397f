/*
 * Delegates the whole request to the inherited buildAddressesLists, adding no parameters or
 * elements of its own.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

public class ActionGetAddressInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        buildAddressesLists();
    }
}
