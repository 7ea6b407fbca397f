package ru.seltevo.bgbilling.kernel.contract.status.client;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Монитор статуса договоров: поиск договоров по статусу (server action contract.status
 * ContractStatusMonitor) и установка нового статуса выбранным договорам (ContractStatusChange, по
 * одному договору на запрос). The saldo column comes from the balance dump, which the server
 * requires to be less than a day old; the dump button makes a new one (ContractStatusBalanceDump).
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class ContractStatusMonitorPanel
	extends BGUPanel
{
	private static final String MODULE = "contract.status";

	private BGControlPanelListSelect statuses = new BGControlPanelListSelect( 5 );
	private BGControlPanelListSelect groups = new BGControlPanelListSelect( 5 );
	private BGControlPanelListSelect notGroups = new BGControlPanelListSelect( 5 );
	private JComboBox mode = new JComboBox();
	private JTextField statusPeriod = new JTextField( 4 );
	private JComboBox statusPeriodUnit = new JComboBox();
	private JTextField saldoFrom = new JTextField( 6 );
	private JTextField saldoTo = new JTextField( 6 );
	private JCheckBox subContract = new JCheckBox( "Учитывать субдоговоры" );
	private JCheckBox balanceLimit = new JCheckBox( "Баланс ниже лимита" );
	private JCheckBox balancePrevLimit = new JCheckBox( "Входящий остаток ниже лимита" );

	private BGButton findButton = new BGButton( "Найти" );
	private BGButton dumpButton = new BGButton( "Сделать срез балансов" );
	private BGControlPanelPages pages = new BGControlPanelPages();
	private JLabel countLabel = new JLabel();
	private BGTable table = new BGTable();
	private StatusControlPanel statusControl = new StatusControlPanel();

	/** The group lists are loaded once, on the first refresh. */
	private boolean groupsLoaded = false;

	public ContractStatusMonitorPanel()
	{
		super( new GridBagLayout() );

		table.setHeader( ClientUtils.getRBName( this ), "contract_status_monitor" );

		DefaultListModel model = new DefaultListModel();
		addStatus( model, 0, "активен" );
		addStatus( model, 1, "в подключении" );
		addStatus( model, 2, "отключен" );
		addStatus( model, 3, "закрыт" );
		addStatus( model, 4, "приостановлен" );
		statuses.getList().setModel( model );

		mode.addItem( new ComboBoxItem( "-1", "Любой" ) );
		mode.addItem( new ComboBoxItem( "0", "Кредит" ) );
		mode.addItem( new ComboBoxItem( "1", "Дебет" ) );

		statusPeriodUnit.addItem( new ComboBoxItem( "day", "дней" ) );
		statusPeriodUnit.addItem( new ComboBoxItem( "month", "месяцев" ) );
	}

	private static void addStatus( DefaultListModel model, int id, String title )
	{
		ListItem item = new ListItem( title, false );
		item.setAttribute( "id", String.valueOf( id ) );
		model.addElement( item );
	}

	@Override
	protected void jbInit()
	{
		statuses.setBorder( new BGTitleBorder( " Статус " ) );
		groups.setBorder( new BGTitleBorder( " В группах " ) );
		notGroups.setBorder( new BGTitleBorder( " Не в группах " ) );

		JPanel conditions = new JPanel( new GridBagLayout() );
		conditions.setBorder( new BGTitleBorder( " Условия " ) );
		conditions.add( new JLabel( "Режим:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		conditions.add( mode, new GridBagConstraints( 1, 0, 2, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		conditions.add( new JLabel( "В статусе не менее:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		conditions.add( statusPeriod, new GridBagConstraints( 1, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		conditions.add( statusPeriodUnit, new GridBagConstraints( 2, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		conditions.add( new JLabel( "Баланс от / до:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		conditions.add( saldoFrom, new GridBagConstraints( 1, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		conditions.add( saldoTo, new GridBagConstraints( 2, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		conditions.add( subContract, new GridBagConstraints( 0, 3, 3, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		conditions.add( balanceLimit, new GridBagConstraints( 0, 4, 3, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		conditions.add( balancePrevLimit, new GridBagConstraints( 0, 5, 3, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		conditions.add( dumpButton, new GridBagConstraints( 0, 6, 2, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		conditions.add( findButton, new GridBagConstraints( 2, 6, 1, 1, 0, 0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		JPanel filter = new JPanel( new GridBagLayout() );
		filter.add( statuses, new GridBagConstraints( 0, 0, 1, 1, 0.2, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		filter.add( groups, new GridBagConstraints( 1, 0, 1, 1, 0.2, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		filter.add( notGroups, new GridBagConstraints( 2, 0, 1, 1, 0.2, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		filter.add( conditions, new GridBagConstraints( 3, 0, 1, 1, 0.4, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		filter.setPreferredSize( new Dimension( 800, 220 ) );

		JPanel tablePanel = new JPanel( new GridBagLayout() );
		tablePanel.add( countLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST,
			GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		tablePanel.add( pages, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		tablePanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		statusControl.setBorder( new BGTitleBorder( " Установить статус выбранным договорам " ) );

		add( filter, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( tablePanel, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( statusControl, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		findButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				if( statuses.getListValues().length() == 0 )
				{
					JOptionPane.showMessageDialog( ContractStatusMonitorPanel.this, "Выберите статусы договоров!", "Сообщение", JOptionPane.ERROR_MESSAGE );
					return;
				}
				pages.init();
				find();
			}
		} );
		dumpButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				balanceDump();
			}
		} );
		pages.setKey( getClass().getName() );
		pages.addPropertyChangeListener( new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent e )
			{
				// navigation events of the pages panel start with "to"
				if( e.getPropertyName() != null && e.getPropertyName().startsWith( "to" ) && statuses.getListValues().length() > 0 )
				{
					find();
				}
			}
		} );
		statusControl.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				changeStatus();
			}
		} );
	}

	/**
	 * Loads the group lists the first time, fills the status choice and repeats the search when
	 * statuses are chosen.
	 */
	DefaultAction refresh = new DefaultAction( "refresh", "Обновить" )
	{
		@Override
		public void actionPerformedImpl( ActionEvent e )
			throws Exception
		{
			if( !groupsLoaded )
			{
				loadGroups();
			}
			statusControl.performAction( "refresh" );
			if( statuses.getListValues().length() > 0 )
			{
				find();
			}
		}
	};

	/**
	 * Opens the card of the selected contract.
	 */
	DefaultAction edit = new DefaultAction( "edit", "Открыть договор" )
	{
		@Override
		public void actionPerformedImpl( ActionEvent e )
			throws Exception
		{
			String cid = ClientUtils.getRowID( ContractStatusMonitorPanel.this, table, "Выберите договор!", "cid" );
			if( cid != null )
			{
				openContract( Utils.parseInt( cid ) );
			}
		}
	};

	private void loadGroups()
	{
		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "ListGroups" );
		Document doc = TransferManager.getDocument( req, this );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element list = XMLUtils.getElement( doc, "groups" );
			ClientUtils.buildList( groups.getList(), list );
			ClientUtils.buildList( notGroups.getList(), list );
			groupsLoaded = true;
		}
	}

	/**
	 * Runs the search for the current page of the pages panel.
	 */
	private void find()
	{
		Request req = new Request();
		req.setModule( MODULE );
		req.setAction( "ContractStatusMonitor" );
		req.setPage( pages );
		req.setAttribute( "status", statuses.getListValues() );
		req.setAttribute( "group", groups.getListValues() );
		req.setAttribute( "not_group", notGroups.getListValues() );
		req.setAttribute( "contract.mode", ( (ComboBoxItem)mode.getSelectedItem() ).getObject() );
		req.setAttribute( "status_period", Utils.parseInt( statusPeriod.getText().trim(), 0 ) );
		req.setAttribute( "status_period_unit", ( (ComboBoxItem)statusPeriodUnit.getSelectedItem() ).getObject() );
		// The server reads the saldo bounds as numbers; empty means no bound.
		req.setAttribute( "saldo_from", saldoFrom.getText().trim().replace( ',', '.' ) );
		req.setAttribute( "saldo_to", saldoTo.getText().trim().replace( ',', '.' ) );
		req.setAttribute( "sub_contract", subContract.isSelected() ? 1 : 0 );
		req.setAttribute( "balance_limit", balanceLimit.isSelected() ? 1 : 0 );
		req.setAttribute( "balance_prev_limit", balancePrevLimit.isSelected() ? 1 : 0 );

		Document doc = TransferManager.getDocument( req, this );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element tableElement = table.updateData( doc );
			if( tableElement != null )
			{
				pages.setPageInfo( tableElement );
				countLabel.setText( "Найдено договоров: " + tableElement.getAttribute( "recordCount" ) );
			}
		}
	}

	/**
	 * Asks the server for a new balance dump, which the search reads.
	 */
	private void balanceDump()
	{
		Request req = new Request();
		req.setModule( MODULE );
		req.setAction( "ContractStatusBalanceDump" );
		if( ClientUtils.checkStatus( this, TransferManager.getDocument( req, this ) ) )
		{
			countLabel.setText( "Срез балансов сделан" );
		}
	}

	/**
	 * Sets the status chosen below to every selected contract, one request per contract, then
	 * repeats the search.
	 */
	private void changeStatus()
	{
		List<Integer> cids = new ArrayList<Integer>();
		for( int row : table.getSelectedRows() )
		{
			int cid = Utils.parseInt( table.getRowID( table.convertRowIndexToModel( row ), "cid" ), 0 );
			if( cid > 0 )
			{
				cids.add( cid );
			}
		}
		if( cids.isEmpty() )
		{
			JOptionPane.showMessageDialog( this, "Выберите договоры!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( statusControl.getDateFrom() == null )
		{
			JOptionPane.showMessageDialog( this, "Укажите начало периода", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( !ClientUtils.confirm( this, "Установить статус " + cids.size() + " договорам?", "Подтверждение" ) )
		{
			return;
		}

		for( int cid : cids )
		{
			Request req = new Request();
			req.setModule( MODULE );
			req.setAction( "ContractStatusChange" );
			req.setContractID( cid );
			req.setAttribute( "status", statusControl.getStatusId() );
			req.setAttribute( "date1", TimeUtils.formatDate( statusControl.getDateFrom() ) );
			req.setAttribute( "date2", TimeUtils.formatDate( statusControl.getDateTo() ) );
			req.setAttribute( "comment", statusControl.getComment() );
			// The first error is shown and the rest are not sent.
			if( !ClientUtils.checkStatus( this, TransferManager.getDocument( req, this ) ) )
			{
				break;
			}
		}

		find();
	}
}
