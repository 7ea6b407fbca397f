/*
 * Hands the contract editor to the inherited init for setup.
 */
package seltevo.billing.module.contract;

public abstract class ContractSubPanel extends ContractPanel
{
    public void setParentComponent(ContractEditor parent)
    {
		init(parent);
    }
}
