/*
 * Modal dialog that asks for email text and, on OK, publishes the normalized text as a selectEmail
 * property change and then hides. Cancel, or any other command from the button panel, hides the
 * dialog without firing.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.common.Utils;

public class BGEmailDialog extends BGDialog
{

	private JTextField writeEmail = new JTextField();
	private BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
			
	public BGEmailDialog(JFrame frame)
	{
        super(frame);

		// pack() follows jbInit so the size accounts for the added components, and precedes the
		// move so the move works on the final size.
		jbInit();
		pack();
		moveWindowToCenterScreen();
	}

	private void jbInit()
	{
		this.setModal(true);
		this.setTitle("Выбор email");
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.getContentPane().setLayout(new GridBagLayout());		

		writeEmail.setColumns(20);
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(writeEmail, 			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(okCancelPanel, 			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		
		okCancelPanel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getActionCommand() == BGButtonPanelOkCancel.OK.command)
					{
						//Заменяем символы новой строки на ", " и убираем начальные запятые и пробелы
						String email = writeEmail.getText().replaceAll("\n\r|\r|\n", ", ").replaceAll("^[, ]*", ""); 
						// Example: text "\na@b" becomes ", a@b" and then "a@b". Blank input shows
						// an error and returns before setVisible(false), so the dialog stays open
						// for correction.
						if(Utils.isBlankString(email))
						{
							JOptionPane.showMessageDialog(frame, "Не указан ниодин email!", "Ошибка", JOptionPane.ERROR_MESSAGE);
							return;
						}
						
						// The old value "" differs from any non-blank email, so listeners are
						// notified here.
						firePropertyChange("selectEmail", "", email);
					}
					 BGEmailDialog.this.setVisible(false);
				}
			}
		);

		getContentPane().add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));	
	}

	public JTextField getEmailTF()
	{
		return writeEmail;
	}
	
	public void setTextFieldName(String nameTF)
	{
		writeEmail.setName(nameTF);
	}

}
