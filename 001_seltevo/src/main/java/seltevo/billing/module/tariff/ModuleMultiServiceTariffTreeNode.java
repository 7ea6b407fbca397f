/*
 * Configures the multi-select base node for module services by supplying the directory name
 * "services", the view label, the store key "sids" and the services icon.
 */
package seltevo.billing.module.tariff;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ModuleMultiServiceTariffTreeNode extends MultiSelectTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon("services");

    protected String getDirName()
    {
        return "services";
    }

    protected String getViewLabel()
    {
        return "Услуги: ";
    }

    protected String getStoreKey()
    {
        return "sids";
    }
    
	protected Icon getIcon()
	{
		return icon;
	}
}
