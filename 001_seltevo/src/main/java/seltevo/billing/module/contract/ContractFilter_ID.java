package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTitleBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.common.Utils;

/**
 * Finds one contract by its ID (server action FindContractByID).
 */
public class ContractFilter_ID
	extends ContractFilter_Default
{
	private JTextField id_TF = new JTextField();
	private JButton resetButton = new JButton( "X" );
	private JButton okButton = new JButton( ">>>" );

	public ContractFilter_ID()
	{
		jbInit();

		okButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				doFilter( true );
			}
		} );
		resetButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				id_TF.setText( "" );
			}
		} );
	}

	private void jbInit()
	{
		setLayout( new GridBagLayout() );

		JPanel topPanel = new JPanel( new GridBagLayout() );
		topPanel.setBorder( new BGTitleBorder( " ID договора " ) );
		topPanel.add( id_TF, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( resetButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( okButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( Box.createVerticalGlue(), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * The result is one contract at most, so paging does not matter; text that is not a number
	 * gives an empty result.
	 */
	public void doFilter( boolean new_page )
	{
		openPanel.doFilter( Utils.parseInt( id_TF.getText().trim(), -1 ) );
	}
}
