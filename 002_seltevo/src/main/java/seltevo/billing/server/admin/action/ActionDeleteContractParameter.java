/*
 * Deletes a contract parameter kind, along with its stored values and their log. The kind is
 * looked up first to learn its value type. An unknown or missing id does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

/**
 * Удаление дополнительного поля договора и соответсвующих значений.
 *
 * параметры: id
 */
public class ActionDeleteContractParameter extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        ContractParameterPrefManager manager = new ContractParameterPrefManager(con);

        ContractParameterPref pref = manager.getContractParameterPref(id);
        if (pref != null)
        {
            // The type is read before the kind row is deleted, because the value and log cleanup
            // below selects its targets by type.
            int pt = pref.getType();

            manager.deleteContractParameterPref(id);

            // For types of zero or below, only the kind row is removed; value and log cleanup is
            // skipped.
            if (pt > 0)
            {
                ContractParameterManager parameterManager = new ContractParameterManager(con);
                parameterManager.deleteParam(pt, id);
                parameterManager.deleteParamLog(pt, id);
            }
        }
    }
}
