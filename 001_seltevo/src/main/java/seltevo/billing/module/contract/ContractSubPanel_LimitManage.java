package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Whether the subscriber may change the limit from the web cabinet (mode 0 unlocked, 1 locked),
 * the log of mode changes, and the limit changes the subscriber made over a period.
 */
public class ContractSubPanel_LimitManage extends ContractSubPanel
{
	private BGComboBox modeCombo = new BGComboBox();
	private BGTable logTable = new BGTable();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private JLabel totalLabel = new JLabel();
	private BGTable moveTable = new BGTable();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

	public ContractSubPanel_LimitManage()
	{
		jbInit();
		logTable.setHeader( rb_name, moduleDoc, "limit_manage_log" );
		moveTable.setHeader( rb_name, moduleDoc, "limit_manage_move" );
		pagePanel.setKey( ContractSubPanel_LimitManage.class.getName() );
	}

	private void jbInit()
	{
		modeCombo.addItem( new ComboBoxItem<String>( "0", "разблокировано" ) );
		modeCombo.addItem( new ComboBoxItem<String>( "1", "заблокировано" ) );
		BGButton setButton = new BGButton( "Установить" );

		JPanel modePanel = new JPanel( new GridBagLayout() );
		modePanel.setBorder( new BGTitleBorder( " Управление лимитом абонентом " ) );
		modePanel.add( modeCombo, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		modePanel.add( setButton, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel logPanel = new JPanel( new GridBagLayout() );
		logPanel.add( totalLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		logPanel.add( pagePanel, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		logPanel.add( new JScrollPane( logTable ), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		// The subscriber's changes are shown for the current month by default.
		Calendar first = new GregorianCalendar();
		first.set( Calendar.DAY_OF_MONTH, 1 );
		period.setDateCalendar1( first );
		BGButton listButton = new BGButton( "Показать" );
		JPanel movePanel = new JPanel( new GridBagLayout() );
		movePanel.add( period, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		movePanel.add( listButton, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		movePanel.add( new JScrollPane( moveTable ), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add( logPanel, "Журнал режима" );
		tabbedPane.add( movePanel, "Изменения лимита абонентом" );

		setLayout( new GridBagLayout() );
		add( modePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		add( tabbedPane, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		setButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				updateMode();
			}
		} );
		listButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				loadMoves();
			}
		} );
		pagePanel.addPropertyChangeListener( new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent evt )
			{
				if( evt.getPropertyName() != null && evt.getPropertyName().startsWith( "to" ) )
				{
					setData();
				}
			}
		} );
	}

	/**
	 * Loads the current mode and a page of its change log.
	 */
	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractLimitManage" );
		request.setContractID( cid );
		// Newest changes first.
		request.setAttribute( "order", 2 );
		request.setPage( pagePanel );
		setDocument( getDocument( request ) );
	}

	@Override
	public void setDocument( Document doc )
	{
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element tableElement = logTable.updateData( XMLUtils.getElement( doc, "table" ) );
			pagePanel.setPageInfo( tableElement );
			totalLabel.setText( "Всего записей: " + tableElement.getAttribute( "allRecord" ) );
			// No stored mode means unlocked.
			String mode = tableElement.getAttribute( "mode" );
			ClientUtils.setComboBoxSelection( modeCombo, "0".equals( mode ) || mode.length() == 0 ? "0" : "1" );
		}
	}

	private void updateMode()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "UpdateContractLimitManage" );
		request.setContractID( cid );
		request.setAttribute( "value", ClientUtils.getIDFromComboBox( modeCombo ) );
		ClientUtils.checkStatus( this, getDocument( request ) );
		pagePanel.init();
		setData();
	}

	private void loadMoves()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractLimitManage" );
		request.setContractID( cid );
		request.setAttribute( "list", "1" );
		request.setAttribute( "date1", period.getDateString1() );
		request.setAttribute( "date2", period.getDateString2() );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			moveTable.updateData( XMLUtils.getElement( doc, "table" ) );
		}
	}
}
