package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTitleBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Search of contracts by a date parameter (filter type 6): the value lies in the period; either
 * end may be left open.
 */
public class ContractFilter_Date
	extends ContractFilter_Default
{
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private JButton resetButton = new JButton( "X" );
	private JButton okButton = new JButton( ">>>" );

	public ContractFilter_Date()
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
				period.reset();
			}
		} );
	}

	private void jbInit()
	{
		setLayout( new GridBagLayout() );

		JPanel topPanel = new JPanel( new GridBagLayout() );
		topPanel.setBorder( new BGTitleBorder( " Период " ) );
		topPanel.add( period, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel okCancelPanel = new JPanel( new GridBagLayout() );
		okCancelPanel.add( Box.createHorizontalStrut( 1 ), new GridBagConstraints( 0, 0, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		okCancelPanel.add( resetButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		okCancelPanel.add( okButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		topPanel.add( okCancelPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );

		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		paramsList.setBorder( new BGTitleBorder( " Параметры " ) );
		add( paramsList, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	public void doFilter( boolean new_page )
	{
		// 6 must match the "6" given to setParameters below.
		doFilter( 6, new_page );
	}

	/**
	 * Searches with the given filter type: the contract date filter and the object date filter
	 * send the same fields.
	 */
	protected void doFilter( int type, boolean new_page )
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( "parameters", paramsList.getListValues() );
		// dd.MM.yyyy, "" for an open end
		params.put( "date1", period.getDateString1() );
		params.put( "date2", period.getDateString2() );
		openPanel.doFilter( params, type, new_page );
	}

	public void setParametersList( Element el )
	{
		setParameters( el, "6", true, false );
	}
}
