package seltevo.billing.module.admin.bgsecure;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Free-text additional settings of a user (key=value lines), edited as plain text.
 */
public class ConfigPanel
	extends JPanel
{
	private JTextArea text = new JTextArea();

	public ConfigPanel()
	{
		super(new BorderLayout());
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void setConfigText(String config)
	{
		text.setText(config != null ? config : "");
		text.setCaretPosition(0);
	}

	public String getConfigText()
	{
		return text.getText();
	}
}
