/*
 * Contract tree nodes load their content for a contract id through setData, which may throw
 * BGException.
 */
package seltevo.billing.module.contract;

import seltevo.billing.common.BGException;

import ru.seltevo.bgbilling.client.common.ClientContext;

public interface ContractTreeNodeInterface
  {
    public abstract void setData(ClientContext context, int cid) throws BGException;
  }
