/*
 * Zone tariff node that only replaces the label title it shows.
 */
package seltevo.billing.module.tariff;

public class SetNZoneTariffTreeNode
        extends NZoneTariffTreeNode
{

    @Override
    protected String getLabelTitle()
    {
        return "Уст. зону: ";
    }
}
