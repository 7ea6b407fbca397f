package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Zone by number: the node's data is the zone number (or a list of numbers) the branch applies to.
 * Subclasses change only the label title.
 */
public class NZoneTariffTreeNode extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon( "eath" );

	private JLabel view = new JLabel( icon, JLabel.LEFT );
	private JPanel editor;
	private JTextField zoneField;

	protected String getLabelTitle()
	{
		return "Зона: ";
	}

	@Override
	protected JPanel getEditorPanel()
	{
		if ( editor == null )
		{
			editor = new JPanel();
			zoneField = new JTextField( 10 );
			editor.add( new JLabel( getLabelTitle() ) );
			editor.add( zoneField );
		}
		return editor;
	}

	@Override
	protected void loadData()
	{
		zoneField.setText( getData() );
	}

	@Override
	protected void serializeData()
	{
		setData( zoneField.getText().trim() );
	}

	@Override
	public Component getView()
	{
		view.setText( getLabelTitle() + getData() );
		return view;
	}

	@Override
	public void serializeToXML( Element el )
	{
		el.setAttribute( "zone", getData() );
		serializeChildsToXML( el );
	}

	@Override
	public void loadFromXML( Element el )
	{
		setData( el.getAttribute( "zone" ) );
		saveData();
		loadChildsFromXML( el );
	}
}
