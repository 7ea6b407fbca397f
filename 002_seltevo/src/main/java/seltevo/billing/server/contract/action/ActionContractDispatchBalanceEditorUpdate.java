/*
 * Appends the balance request value after a %p% marker to the params string, so dw "1" and balance
 * "100" give "1%p%100"; an empty balance adds nothing.
 */
package seltevo.billing.server.contract.action;

public class ActionContractDispatchBalanceEditorUpdate extends ActionContractDispatchBaseEditorUpdate
{
    protected void getExtraParams(StringBuilder params)
    {
        String balsnce = getParameter("balance", "");
        if(!balsnce.equals(""))
        {
            params.append("%p%");
            params.append(getParameter("balance", ""));
        }
    }
}
