package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Node type whose editor panel and view are both null.
 */
public class ZonePrefixTariffTreeNode extends DefaultTariffTreeNode
{
	protected JPanel getEditorPanel()
	{
		return null;
	}

	public Component getView()
	{
		return null;
	}
}
