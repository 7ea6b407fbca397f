package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Input of one line: "Ок" (or Enter) calls the listener with the command "ok"; "Отмена" hides the
 * panel without calling it. Hiding after "ok" is left to the listener.
 */
public class BGControlPanelStringInput
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private BGTextField value = new BGTextField();
	private BGButton okButton = new BGButton( "Ок" );
	private BGButton cancelButton = new BGButton( "Отмена" );
	private ActionListener listener = null;

	public BGControlPanelStringInput()
	{
		super( new GridBagLayout() );
		add( value, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( okButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		add( cancelButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		ActionListener ok = new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( listener != null )
				{
					listener.actionPerformed( new ActionEvent( BGControlPanelStringInput.this, ActionEvent.ACTION_PERFORMED, "ok" ) );
				}
			}
		};
		value.addActionListener( ok );
		okButton.addActionListener( ok );
		cancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setVisible( false );
			}
		} );
	}

	public String getValue()
	{
		return value.getText();
	}

	public void setValue( String text )
	{
		value.setText( text );
	}

	public void setActionListener( ActionListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Showing the panel puts the cursor into the input.
	 */
	@Override
	public void setVisible( boolean visible )
	{
		super.setVisible( visible );
		if( visible )
		{
			value.requestFocusInWindow();
		}
	}
}
