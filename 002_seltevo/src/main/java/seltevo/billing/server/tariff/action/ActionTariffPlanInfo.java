/*
 * Validates the tpid parameter and hands it to the inherited getTariffPlan, which fills the
 * response with that tariff plan.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Информация о тарифном плане
 *
 */
public class ActionTariffPlanInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int tpid = getIntParameter("tpid", -1);
        // Only negative values are rejected here, so tpid 0 passes through.
        if (tpid < 0)
            throw new BGIllegalArgumentException();
        getTariffPlan(tpid);
    }
}
