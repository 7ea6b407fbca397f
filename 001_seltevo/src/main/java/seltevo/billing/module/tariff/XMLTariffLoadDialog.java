/*
 * Modal dialog in which the user picks a file and one of three actions on the node's children:
 * write them to the file, replace them from it, or add to them from it. The choice and the file
 * are passed to the loader given to the constructor, which returns an error report. An empty
 * report means success. A missing file keeps the dialog open with an error message; after the
 * loader has run, the dialog closes whether or not a report was shown.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGSelectFilePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class XMLTariffLoadDialog extends JDialog
{
	private XMLTariffLoader _loader;

	BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
	BGSelectFilePanel filePanel = new BGSelectFilePanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	ButtonGroup actionGroup = new ButtonGroup();
	JRadioButton addload_RB = new JRadioButton();
	JRadioButton upload_RB = new JRadioButton();
	JRadioButton load_RB = new JRadioButton();
	JLabel actionLabel = new JLabel();
	JPanel contentPanel = new JPanel();

	/**
	 * Modal over the owner frame. An exception from building the layout is only printed, and the
	 * dialog is still sized to 300x200 at a fixed position.
	 */
	public XMLTariffLoadDialog( JFrame owner, XMLTariffLoader loader )
	{
		super( owner, true );
		_loader = loader;
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		setResizable(false);
		setSize( 300, 200 );
		setLocation( 300, 200 );
	}

	private void jbInit() throws Exception
	{
		upload_RB.setSelected(true);
		upload_RB.setText("Выгрузить узел");
		actionLabel.setText("Что сделать:");
		this.setContentPane(contentPanel);
		contentPanel.setLayout(gridBagLayout2);
		load_RB.setContentAreaFilled(true);
		load_RB.setText("Загрузить узел");
		addload_RB.setText("Догрузить в узел");
		okCancelPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				okCancelActionPerformed(e);
			}
		});

		// Each component's place comes from its constraints, not from the order it is added. Rows
		// run: label 0, upload 1, load 2, add-load 3, file panel 4, buttons 5.
		contentPanel.add(
			actionLabel,
			new GridBagConstraints(
				0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0 )
		);
		contentPanel.add(
			upload_RB,
			new GridBagConstraints(
				0, 1, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0 )
		);
		contentPanel.add(
			load_RB,
			new GridBagConstraints(
				0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0 )
		);
		contentPanel.add(
			filePanel,
			new GridBagConstraints(
				0, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0 )
		);
		contentPanel.add(
			addload_RB,
			new GridBagConstraints(
				0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0 )
		);
		contentPanel.add(
			okCancelPanel,
			new GridBagConstraints(
				0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0 )
		);
		// Grouping makes the three choices exclusive. Upload was preselected above, so some action
		// is already selected when the dialog opens.
		actionGroup.add(upload_RB);
		actionGroup.add(load_RB);
		actionGroup.add(addload_RB);
	}


	  void okCancelActionPerformed(ActionEvent e)
	  {
		  String command = e.getActionCommand();

		  if (command.equals("ok"))
		  {
			  File file = filePanel.getSelectedFile();
			  if ( file == null )
			  {
				  JOptionPane.showMessageDialog(
					  this, "Не выбран файл!", "Ошибка", JOptionPane.ERROR_MESSAGE );
				  return;
			  }

			  // Load and upload are checked explicitly; anything else, which in practice is the
			  // add-load button, maps to ADDLOAD_ACTION.
			  int action = 0;
			  if ( load_RB.isSelected() )
				  action = XMLTariffLoader.LOAD_ACTION;
			  else
			  if ( upload_RB.isSelected() )
				  action = XMLTariffLoader.UPLOAD_ACTION;
			  else
				   action = XMLTariffLoader.ADDLOAD_ACTION;

			  // Runs inside the button handler, so the dialog stays up until the loader returns
			  // its report.
			  String report = _loader.doAction( action, file );

			  if ( report.length() > 0 )
				  JOptionPane.showMessageDialog(this, report, "Ошибка", JOptionPane.ERROR_MESSAGE);

			  this.setVisible(false);
			  this.dispose();
		  } else
		  if (command.equals("cancel")) {
			  this.setVisible(false);
			  this.dispose();
		  }
	  }
}
