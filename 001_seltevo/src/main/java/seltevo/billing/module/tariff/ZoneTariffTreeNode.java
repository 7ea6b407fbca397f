/*
 * Catalog node for a tariff zone, shown with a fixed icon and, as label text, its stored data
 * string reread on each call.
 */
package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Зона тарификации присоединения
 */
public class ZoneTariffTreeNode extends CatalogTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon( "eath" );

	public ZoneTariffTreeNode()
	{
		view.setIcon( icon );
	}

	public Component getView()
	{
		view.setText( getData() );
		return view;
	}
}
