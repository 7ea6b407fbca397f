/*
 * Adds a balance attribute, taken from the stored dispatch params, to the editor's param element;
 * for a new dispatch, where userDispatch is null, nothing is added.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.server.mail.bean.UserDispatch;

import org.w3c.dom.Element;

public class ActionContractDispatchBalanceEditor extends ActionContractDispatchBaseEditor
{
    @Override
    protected void setExtraParams(Element param, UserDispatch userDispatch)
    {
        if(userDispatch != null){
            String balance = CommonDispatchUtils.getParametrBalance(userDispatch.getParams());
            param.setAttribute("balance", balance);
        }
    }
}
