/*
 * Tree node for tariff options that fills in the hooks of MultiSelectTariffTreeNode: directory
 * "tariff_option", store key "options", a label and an icon, with needMode and canEmpty both true.
 */
package seltevo.billing.module.tariff;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class OptionTariffTreeNode extends MultiSelectTariffTreeNode
{
    /**
     * Loaded once, when the class is initialised, and shared by every node of this type.
     */
    private static Icon icon = ClientUtils.getIcon("cake");

    protected String getDirName()
    {
        return "tariff_option";
    }

    protected boolean needMode()
    {
        return true;
    }

    protected boolean canEmpty()
    {
        return true;
    }

    protected String getViewLabel()
    {
        return "Тарифные опции: ";
    }

    protected String getStoreKey()
    {
        return "options";
    }

    protected Icon getIcon()
    {
        return icon;
    }
}
