package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTitleBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

/**
 * Search of contracts by a phone parameter (filter type 9). The number is a regular expression the
 * server matches against the phones; an empty one finds every contract with a phone in the checked
 * parameters.
 */
public class ContractFilter_Phone
	extends ContractFilter_Default
{
	private JTextField phone_TF = new JTextField();
	private JButton resetButton = new JButton( "X" );
	private JButton okButton = new JButton( ">>>" );

	public ContractFilter_Phone()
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
				phone_TF.setText( "" );
			}
		} );
	}

	private void jbInit()
	{
		setLayout( new GridBagLayout() );

		JPanel topPanel = new JPanel( new GridBagLayout() );
		topPanel.setBorder( new BGTitleBorder( " Телефон " ) );
		topPanel.add( phone_TF, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( resetButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( okButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		paramsList.setBorder( new BGTitleBorder( " Параметры " ) );
		add( paramsList, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	public void doFilter( boolean new_page )
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( "phone", phone_TF.getText().trim() );
		params.put( "parameters", paramsList.getListValues() );
		// 9 must match the "9" given to setParameters below.
		openPanel.doFilter( params, 9, new_page );
	}

	public void setParametersList( Element el )
	{
		setParameters( el, "9", true, false );
	}
}
