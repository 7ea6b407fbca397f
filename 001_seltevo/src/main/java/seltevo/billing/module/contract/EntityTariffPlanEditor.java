/*
 * TariffEditor variant that adds entityMid, the module id, and entityId to each request passed
 * through addParamsToRequest, and whose needModuleBox answers false; setEntityId must run first,
 * or entityId is null.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.TariffEditor;

public class EntityTariffPlanEditor extends TariffEditor
{
    private String entityId;

    public void setEntityId(String entityId)
    {
        this.entityId = entityId;
    }

    @Override
    protected void addParamsToRequest(Request request)
    {
        request.setAttribute("entityMid", mid);
        request.setAttribute("entityId", entityId);
    }

    @Override
    protected boolean needModuleBox()
    {
        return false;
    }
}
