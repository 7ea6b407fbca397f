package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A control with its label on the left; the control takes the spare width.
 */
public class BGLabeledControl
	extends JPanel
{
	public BGLabeledControl( JComponent control, String label )
	{
		super( new GridBagLayout() );
		JLabel jLabel = new JLabel( label );
		jLabel.setLabelFor( control );
		add( jLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( control, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}
}
