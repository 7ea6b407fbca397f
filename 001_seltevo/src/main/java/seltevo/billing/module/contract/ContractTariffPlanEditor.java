/*
 * Tariff editor for a contract's plans that shows the module selector and adds no parameters to
 * requests.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.TariffEditor;

public class ContractTariffPlanEditor extends TariffEditor
  {
    protected boolean needModuleBox()
      {
        return true;
      }

    protected void addParamsToRequest(Request request)
      {
      }
  }
