/*
 * Zeroes the current contract's web request counter only when the ResetLimit request attribute is
 * Boolean.TRUE; absent, false or a string "true" change nothing.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

public class ActionResetLimit extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        if (Boolean.TRUE.equals(request.getAttribute("ResetLimit"))) {
            WebRequestCounter requestCounter = new WebRequestCounter(setup);
            requestCounter.zeroRuestCount(cid);
        }
    }
}
