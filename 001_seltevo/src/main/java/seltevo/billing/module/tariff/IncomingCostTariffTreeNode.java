/*
 * A cost node for one incoming call minute that only supplies its label text.
 */
package seltevo.billing.module.tariff;

public class IncomingCostTariffTreeNode extends CostTariffTreeNode
{
	protected String getLabelText()
	{
		return "Минута входящего: ";
	}
}
