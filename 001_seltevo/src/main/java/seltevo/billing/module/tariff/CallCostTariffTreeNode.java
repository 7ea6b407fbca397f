/*
 * A cost node for one call minute that only supplies its label text to the base class.
 */
package seltevo.billing.module.tariff;

public class CallCostTariffTreeNode extends CostTariffTreeNode
{
    protected String getLabelText()
    {
        return "Минута звонка: ";
    }
}
