package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;

/**
 * Modal dialog: choose a contract pattern and a date, then create a contract from the pattern
 * (mode NEW, server action NewContract) or re-register (wrap) the given contract under it (mode
 * WRAP, server action WrapContract). getId() gives the id of the contract made, or 0 when the
 * dialog was cancelled.
 */
@SuppressWarnings( "rawtypes" )
public class PatternSelectedDialog
	extends BGDialog
{
	/** Create a new contract; the contract id given is its super-contract (0 for none). */
	public static final int NEW = 1;
	/** Re-register the contract with the given id. */
	public static final int WRAP = 2;

	private final int mode;
	private final int cid;
	private int resultId = 0;

	private JList patternList = new JList();
	private BGControlPanelDate date = new BGControlPanelDate();
	private JTextField title = new JTextField();

	public PatternSelectedDialog( JFrame frame, int mode, int cid )
	{
		super( frame );
		this.mode = mode;
		this.cid = cid;

		jbInit();
		setData();

		pack();
		moveWindowToCenterScreen();
	}

	private void jbInit()
	{
		setModal( true );
		setTitle( mode == WRAP ? "Переоформление договора" : "Новый договор" );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		getContentPane().setLayout( new GridBagLayout() );

		patternList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		JScrollPane scroll = new JScrollPane( patternList );
		scroll.setPreferredSize( new Dimension( 300, 250 ) );
		JPanel patternPanel = new JPanel( new GridBagLayout() );
		patternPanel.setBorder( new BGTitleBorder( " Шаблон договора " ) );
		patternPanel.add( scroll, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		date.setBorder( new BGTitleBorder( mode == WRAP ? " Дата переоформления " : " Дата заключения " ) );
		date.setDateCalendar( Calendar.getInstance() );

		JPanel titlePanel = new JPanel( new GridBagLayout() );
		titlePanel.setBorder( new BGTitleBorder( " Номер договора (пусто - по шаблону) " ) );
		titlePanel.add( title, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		// Wrapping takes the new title from the pattern only.
		titlePanel.setVisible( mode != WRAP );

		BGButtonPanel buttons = new BGButtonPanel( BGButtonPanel.GLUE, BGButtonPanel.OK, BGButtonPanel.CANCEL );
		buttons.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				if( BGButtonPanel.OK.equals( e.getActionCommand() ) )
				{
					doOk();
				}
				else
				{
					setVisible( false );
				}
			}
		} );

		getContentPane().add( patternPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 10, 10, 0, 10 ), 0, 0 ) );
		getContentPane().add( date, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 10 ), 0, 0 ) );
		getContentPane().add( titlePanel, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 10 ), 0, 0 ) );
		getContentPane().add( buttons, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
	}

	/**
	 * Loads the patterns; the first one ("По умолчанию", id 0) is chosen.
	 */
	@Override
	public void setData()
	{
		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "GetPatternList" );
		Document doc = TransferManager.getDocument( req );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			ClientUtils.buildList( patternList, XMLUtils.getElement( doc, "patterns" ) );
			if( patternList.getModel().getSize() > 0 )
			{
				patternList.setSelectedIndex( 0 );
			}
		}
	}

	/**
	 * Sends the request; on success the dialog closes with the new contract's id, on an error
	 * (shown by the status check) it stays open.
	 */
	private void doOk()
	{
		ListItem pattern = (ListItem)patternList.getSelectedValue();
		if( pattern == null )
		{
			JOptionPane.showMessageDialog( this, "Выберите шаблон договора!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( date.getDateCalendar() == null )
		{
			JOptionPane.showMessageDialog( this, "Укажите дату!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return;
		}

		Request req = new Request();
		req.setModule( "contract" );
		req.setAttribute( "pattern_id", pattern.getAttribute( "id" ) );
		req.setAttribute( "date", date.getDateString() );
		if( mode == WRAP )
		{
			req.setAction( "WrapContract" );
			req.setContractID( cid );
		}
		else
		{
			req.setAction( "NewContract" );
			if( Utils.notBlankString( title.getText() ) )
			{
				req.setAttribute( "title", title.getText().trim() );
			}
			if( cid > 0 )
			{
				req.setAttribute( "super_id", cid );
			}
		}

		Document doc = TransferManager.getDocument( req );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element contract = XMLUtils.getElement( doc, "contract" );
			if( contract != null )
			{
				resultId = Utils.parseInt( contract.getAttribute( "id" ), 0 );
			}
			setVisible( false );
		}
	}

	/**
	 * Id of the contract created or re-registered, 0 when cancelled.
	 */
	public int getId()
	{
		return resultId;
	}
}
