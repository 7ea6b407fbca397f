package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Search of contracts by an address parameter (filter type 2): city, street, house with fraction,
 * flat, room and entrance, in the address parameters checked below. An empty field is no
 * condition; the "-----------" entry (id 0) of city and street means any.
 */
@SuppressWarnings( "rawtypes" )
public class ContractFilter_Address
	extends ContractFilter_Default
{
	protected JComboBox city_CB = new JComboBox();
	protected JComboBox street_CB = new JComboBox();
	/** House number with its fraction, e.g. "12/1" or "12а". */
	protected JTextField house_TF = new JTextField( 5 );
	protected JTextField flat_TF = new JTextField( 5 );
	protected JTextField room_TF = new JTextField( 5 );
	/** Entrance (подъезд). */
	protected JTextField pod_TF = new JTextField( 5 );

	private JButton resetButton = new JButton( "X" );
	private JButton okButton = new JButton( ">>>" );

	public ContractFilter_Address()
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
				resetAction();
			}
		} );
		city_CB.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				loadStreets();
			}
		} );
	}

	private void jbInit()
	{
		setLayout( new GridBagLayout() );

		JPanel topPanel = new JPanel( new GridBagLayout() );
		topPanel.setBorder( new BGTitleBorder( " Адрес " ) );

		topPanel.add( new JLabel( "Город:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( city_CB, new GridBagConstraints( 1, 0, 3, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		topPanel.add( new JLabel( "Улица:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( street_CB, new GridBagConstraints( 1, 1, 3, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		topPanel.add( new JLabel( "Дом:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( house_TF, new GridBagConstraints( 1, 2, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( new JLabel( "Кв.:" ), new GridBagConstraints( 2, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( flat_TF, new GridBagConstraints( 3, 2, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		topPanel.add( new JLabel( "Комн.:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( room_TF, new GridBagConstraints( 1, 3, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( new JLabel( "Подъезд:" ), new GridBagConstraints( 2, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		topPanel.add( pod_TF, new GridBagConstraints( 3, 3, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel okCancelPanel = new JPanel( new GridBagLayout() );
		okCancelPanel.add( Box.createHorizontalStrut( 1 ), new GridBagConstraints( 0, 0, 1, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		okCancelPanel.add( resetButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		okCancelPanel.add( okButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		topPanel.add( okCancelPanel, new GridBagConstraints( 0, 4, 4, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );

		add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		paramsList.setBorder( new BGTitleBorder( " Параметры " ) );
		add( paramsList, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * Cities and streets come with the search tab's OpenContract reply. Setting a new model fires
	 * no action, so the streets are not reloaded here.
	 */
	@Override
	public void setDocument( Document doc )
	{
		ClientUtils.buildComboBox( city_CB, XMLUtils.getElement( doc, "cities" ), null );
		ClientUtils.buildComboBox( street_CB, XMLUtils.getElement( doc, "streets" ), null );
	}

	/**
	 * Streets of the chosen city (all streets for the "any" entry).
	 */
	private void loadStreets()
	{
		ComboBoxItem item = (ComboBoxItem)city_CB.getSelectedItem();
		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "GetStreetsByCity" );
		req.setAttribute( "city", item == null ? "0" : item.getObject() );
		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			ClientUtils.buildComboBox( street_CB, XMLUtils.getElement( doc, "streets" ), null );
		}
	}

	/**
	 * Clears the address fields; city and street go back to "any".
	 */
	private void resetAction()
	{
		house_TF.setText( "" );
		flat_TF.setText( "" );
		room_TF.setText( "" );
		pod_TF.setText( "" );
		if( city_CB.getItemCount() > 0 )
		{
			city_CB.setSelectedIndex( 0 );
		}
		if( street_CB.getItemCount() > 0 )
		{
			street_CB.setSelectedIndex( 0 );
		}
	}

	public void doFilter( boolean new_page )
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( "parameters", paramsList.getListValues() );
		ComboBoxItem item = (ComboBoxItem)city_CB.getSelectedItem();
		params.put( "city", item == null ? "0" : item.getObject() );
		item = (ComboBoxItem)street_CB.getSelectedItem();
		params.put( "street", item == null ? "0" : item.getObject() );
		params.put( "house", AddressUtil.getHouse( house_TF.getText().trim() ) );
		params.put( "frac", AddressUtil.getHouseFrac( house_TF.getText().trim() ) );
		params.put( "flat", flat_TF.getText().trim() );
		params.put( "room", room_TF.getText().trim() );
		params.put( "pod", pod_TF.getText().trim() );
		// 2 must match the "2" given to setParameters below.
		openPanel.doFilter( params, 2, new_page );
	}

	public void setParametersList( Element el )
	{
		setParameters( el, "2", true, false );
	}
}
