package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Root of a module's tariff subtree. It shows the module title and holds no data of its own; the
 * tree makes it non-editable.
 */
public class ModuleRootTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon( "module" );

	private JLabel view = new JLabel( icon, JLabel.LEFT );
	private String moduleTitle = "";

	public void setModuleTitle( String title )
	{
		moduleTitle = title;
	}

	public String getModuleTitle()
	{
		return moduleTitle;
	}

	@Override
	protected JPanel getEditorPanel()
	{
		return new JPanel();
	}

	@Override
	public Component getView()
	{
		view.setText( moduleTitle );
		return view;
	}

	@Override
	public void serializeToXML( Element el )
	{
		serializeChildsToXML( el );
	}

	@Override
	public void loadFromXML( Element el )
	{
		loadChildsFromXML( el );
	}
}
