package seltevo.billing.module.common;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * Text editor of a configuration (lines key=value); callers put it into a scroll pane.
 */
public class ConfigEditorPane
	extends JTextArea
{
	public ConfigEditorPane()
	{
		setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
		setTabSize( 4 );
	}
}
