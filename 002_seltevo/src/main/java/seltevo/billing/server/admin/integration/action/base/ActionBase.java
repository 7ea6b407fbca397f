package seltevo.billing.server.admin.integration.action.base;

import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPatternManager;

import java.util.List;

/**
 * Базовый класс для actions из пакета {@link seltevo.billing.server.admin.integration.action}.
 */
public abstract class ActionBase extends seltevo.billing.server.ActionBase
{
    /**
     * Возвращает доступные справочники формата загрузки реестра.
     * @return список загрузчиков для типа реестра из параметра regtype.
     */
    protected List<RegisterLoadPattern> getLoadPatterns()
    {
        // Falls back to CHARGE_REGISTER (1), not PAYMENT_REGISTER, when the request has no
        // regtype.
        int regtype = getIntParameter("regtype", Register.CHARGE_REGISTER);
        return new RegisterLoadPatternManager(setup).getLoadPatterns(regtype);
    }

    /**
     * Возвращает справочник формата загрузки реестра.
     * @param id номер справочника.
     */
    protected RegisterLoadPattern getPaymentLoadPatternByID(int id)
    {
        // Same default as getLoadPatterns, so a request without regtype looks the pattern up among
        // charge-register patterns.
        int regtype = getIntParameter("regtype", Register.CHARGE_REGISTER);
        return new RegisterLoadPatternManager(setup).getLoadPatternByID(id, regtype);
    }
}
