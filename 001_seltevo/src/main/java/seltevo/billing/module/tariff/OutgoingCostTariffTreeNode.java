/*
 * Cost node that differs from CostTariffTreeNode only in its outgoing-minute label.
 */
package seltevo.billing.module.tariff;

public class OutgoingCostTariffTreeNode extends CostTariffTreeNode
{
    protected String getLabelText()
    {
        return "Минута исходящего: ";
    }
}
