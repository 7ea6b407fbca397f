/*
 * Edits and stores the general voice tariff settings as one semicolon-separated string in the
 * node's data. The string holds an authorization-rounding flag, a free limit, the range list's own
 * data and a rounding scale, in that order. The editor panel is built on the first getEditor call,
 * after the stored string has been loaded into the fields. OK writes the fields back into the
 * string and saves it; OK and cancel both end editing and refresh the tree. XML export writes the
 * string as a "data" attribute, and import stores and saves it before loading the children.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.IntTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Общие настройки тарифных планов голосовых услуг
 */
public class VoiceTariffConfigTreeNode extends DefaultTariffTreeNode
{
	/**
	 * Created once in the constructor with fixed text and icon, so the tree label does not depend
	 * on the stored data.
	 */
	private JLabel _view;
	private JPanel _editor;
	private IntTextField freeLimit;
	private IntTextField scale;
	private JCheckBox useForAuth;
	private RangeList roundList;

	public VoiceTariffConfigTreeNode()
	{
		freeLimit = new IntTextField();
		scale = new IntTextField();
		useForAuth = new JCheckBox();
		roundList = new RangeList();
		_view = new JLabel(getLabelText());
		_view.setIcon( ClientUtils.getIcon( "config" ) );
	}

	public Component getView() {
		return _view;
	}

	protected String getLabelText() {
		return "Параметры тарификации";
	}

	/**
	 * The string must have at least three parts. Anything shorter resets every field to its
	 * default, including an empty string, which splits into one empty part. A three-part string
	 * such as "1;60;r" sets the flag, a limit of 60 and the range data, and leaves scale as it
	 * was. The limit of -1 keeps trailing empty parts, so "0;0;;" still yields four parts.
	 */
	protected void loadData() {
		String data = getData();
		String[] parts = data.split(";", -1);
		if (parts.length >= 3) {
			useForAuth.setSelected( parts[0].equals("1") );
			freeLimit.setText(parts[1]);
			roundList.setData(parts[2]);
			if (parts.length > 3) {
				scale.setText(parts[3]);
			}
		} else {
			useForAuth.setSelected(false);
			freeLimit.setText("0");
			scale.setText("");
			roundList.setData("");
		}
	}

	protected void serializeData()
	{
		// Always writes four fields. With an empty scale the string ends in ';', and split keeps
		// that trailing empty part, so reloading sees four fields.
		StringBuffer result = new StringBuffer(300);

		if ( useForAuth.isSelected() )
			result.append("1");
		else
			result.append("0");

		result.append(";");
		result.append(freeLimit.getText());
		result.append(";");
		result.append(roundList.getData());
		result.append(";");
		result.append(scale.getText());
		setData(result.toString());
	}

	/**
	 * Only the first call loads the data and builds the panel. Later calls return the same panel
	 * without reloading, so the fields keep whatever the user last typed.
	 */
	public Component getEditor() {
		if ( _editor == null ) {
			loadData();
			createEditorPanel();
		}
		return _editor;
	}

	private void createEditorPanel()
	{
		_editor = new JPanel( new GridBagLayout() );
		// Only the range list gets vertical weight, so extra height goes to it while the top
		// fields and buttons keep their natural height.
		_editor.setMinimumSize( new Dimension( 400, 300 ) );
		_editor.setPreferredSize( new Dimension( 400, 300 ) );

		JPanel topPanel = new JPanel( new GridBagLayout() );

		topPanel.add(
			new JLabel( "Учитывать округление при автор.:" ),
			new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0,5,0,0), 0, 0 )
		);
		topPanel.add(
			useForAuth,
			new GridBagConstraints(
				1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0,5,0,5), 0, 0 )
		);
		topPanel.add(
			new JLabel( "Бесплатный порог:" ),
			new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0,5,0,0), 0, 0 )
		);
		topPanel.add(
			freeLimit,
			new GridBagConstraints(
				1, 1, 1, 1, 1.0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0,5,0,5), 0, 0 )
		);
		topPanel.add(
			new JLabel( "Округлять стоимость до знака:" ),
			new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5,5,0,0), 0, 0 )
		);
		topPanel.add(
			scale,
			new GridBagConstraints(
				1, 2, 1, 1, 1.0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5,5,0,5), 0, 0 )
		);
		_editor.add(
			topPanel,
			new GridBagConstraints(
				0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(5,0,0,0), 0, 0 )
		);

		_editor.add(
			roundList,
			new GridBagConstraints(
				0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(5,0,0,0), 0, 0 )
		);

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		_editor.add(
			okCancel,
			new GridBagConstraints(
				0, 2, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(5,0,5,5), 0, 0 )
		);
		okCancel.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();
				// Any command other than "ok" skips serializing and saving, so the stored string
				// stays as it was; editing is stopped and the tree refreshed in every case.
				if ( command.equals("ok") )
				{
					VoiceTariffConfigTreeNode.this.serializeData();
					VoiceTariffConfigTreeNode.this.saveData();
				}
				VoiceTariffConfigTreeNode.this.tree.getViewableTree().stopEditing();
				VoiceTariffConfigTreeNode.this.tree.updateTree();
			}
		});
	}

	@Override
	protected JPanel getEditorPanel()
	{
		// Goes through getEditor, so asking for the panel also triggers the first load and build.
		return (JPanel)getEditor();
	}

	public void serializeToXML( Element el )
	{
		super.serializeToXML(el);
		// Writes the data as last set, so edits not yet confirmed with OK are left out of the
		// export.
		el.setAttribute("data", getData());
		serializeChildsToXML(el);
	}

	public void loadFromXML(Element el)
	{
		String data = el.getAttribute("data");
		// A missing attribute comes back from DOM as an empty string, and then the node's current
		// data is neither replaced nor saved. Children are loaded either way.
		if ( data.length() > 0 )
		{
			setData(String.valueOf(data));
			saveData();
		}
		loadChildsFromXML(el);
	}

}
