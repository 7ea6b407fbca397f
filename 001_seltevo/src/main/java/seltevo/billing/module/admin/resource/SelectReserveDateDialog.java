package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog asking for the date a number stays reserved until and a comment.
 * getCalendar() gives the date after OK, null after cancel.
 */
public class SelectReserveDateDialog
	extends JDialog
{
	private BGControlPanelDateNoB date = new BGControlPanelDateNoB();
	private JTextField comment = new JTextField(30);
	private boolean ok = false;

	public SelectReserveDateDialog(Frame owner)
	{
		super(owner, "Резерв номера", true);

		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Отмена");
		okButton.addActionListener(e -> { ok = true; setVisible(false); });
		cancelButton.addActionListener(e -> { ok = false; setVisible(false); });

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Резерв до:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(date, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(comment, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(buttons, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		setContentPane(panel);
		pack();
		setLocationRelativeTo(owner);
	}

	public void setCalendar(Calendar calendar)
	{
		date.setDateCalendar(calendar);
	}

	/** The chosen date after OK, or null when the dialog was cancelled or the date is empty. */
	public Calendar getCalendar()
	{
		return ok ? date.getDateCalendar() : null;
	}

	public void setComment(String text)
	{
		comment.setText(text);
	}

	public String getComment()
	{
		return comment.getText();
	}
}
