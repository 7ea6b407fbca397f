package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Balance limit of the contract: the current value, a new permanent value, a temporary change for
 * a number of days (the server keeps a task that moves the limit back), the pending tasks and the
 * paged log of limit changes.
 */
public class ContractSubPanel_Limit extends ContractSubPanel
{
	private JLabel limitLabel = new JLabel();
	private JTextField limitField = new JTextField( 10 );
	private JTextField commentField = new JTextField();
	private JTextField deltaField = new JTextField( 10 );
	private IntTextField daysField = new IntTextField();
	private JTextField deltaCommentField = new JTextField();
	private BGTable taskTable = new BGTable();
	private BGTable logTable = new BGTable();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	public ContractSubPanel_Limit()
	{
		jbInit();
		taskTable.setHeader( rb_name, moduleDoc, "limit_task" );
		logTable.setHeader( rb_name, moduleDoc, "limit_log" );
		pagePanel.setKey( ContractSubPanel_Limit.class.getName() );
	}

	private void jbInit()
	{
		BGButton setButton = new BGButton( "Установить" );
		BGButton changeButton = new BGButton( "Изменить" );
		BGButton deleteTaskButton = new BGButton( "Удалить задание" );
		daysField.setMinValue( 1L );
		daysField.setColumns( 4 );

		JPanel limitPanel = new JPanel( new GridBagLayout() );
		limitPanel.setBorder( new BGTitleBorder( " Лимит " ) );
		limitPanel.add( new JLabel( "Текущий:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		limitPanel.add( limitLabel, new GridBagConstraints( 1, 0, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		limitPanel.add( new JLabel( "Новый:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		limitPanel.add( limitField, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		limitPanel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		limitPanel.add( commentField, new GridBagConstraints( 3, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		limitPanel.add( setButton, new GridBagConstraints( 4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel deltaPanel = new JPanel( new GridBagLayout() );
		deltaPanel.setBorder( new BGTitleBorder( " Временное изменение " ) );
		deltaPanel.add( new JLabel( "Сумма:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		deltaPanel.add( deltaField, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		deltaPanel.add( new JLabel( "Дней:" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		deltaPanel.add( daysField, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		deltaPanel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		deltaPanel.add( deltaCommentField, new GridBagConstraints( 5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		deltaPanel.add( changeButton, new GridBagConstraints( 6, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel taskPanel = new JPanel( new GridBagLayout() );
		taskPanel.setBorder( new BGTitleBorder( " Задания на возврат лимита " ) );
		taskPanel.add( new JScrollPane( taskTable ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		taskPanel.add( deleteTaskButton, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel logPanel = new JPanel( new GridBagLayout() );
		logPanel.setBorder( new BGTitleBorder( " Изменения лимита " ) );
		logPanel.add( pagePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		logPanel.add( new JScrollPane( logTable ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JSplitPane splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, taskPanel, logPanel );
		splitPane.setBorder( null );
		splitPane.setResizeWeight( 0.3 );

		setLayout( new GridBagLayout() );
		add( limitPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		add( deltaPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		add( splitPane, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		setButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				updateLimit();
			}
		} );
		changeButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				updateLimitPeriod();
			}
		} );
		deleteTaskButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				deleteItem();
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

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractLimit" );
		request.setContractID( cid );
		// Newest changes first.
		request.setAttribute( "view", 2 );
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
			String limit = tableElement.getAttribute( "limitValue" );
			limitLabel.setText( limit );
			limitField.setText( limit );
			taskTable.updateData( XMLUtils.getElement( doc, "table_lp" ) );
		}
	}

	/**
	 * A sum typed with a comma or spaces is accepted; null when it is not a number.
	 */
	private BigDecimal parseSum( JTextField field )
	{
		try
		{
			return new BigDecimal( field.getText().trim().replace( ',', '.' ).replace( " ", "" ) );
		}
		catch( NumberFormatException e )
		{
			JOptionPane.showMessageDialog( this, "Неверная сумма", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return null;
		}
	}

	private void updateLimit()
	{
		BigDecimal value = parseSum( limitField );
		if( value == null )
		{
			return;
		}

		// Pending temporary changes would later move the new value: the server may forbid the
		// change (reject) or the user confirms it.
		Request check = new Request();
		check.setModule( module );
		check.setAction( "CheckContractLimitUpdate" );
		check.setContractID( cid );
		Document doc = getDocument( check );
		if( !ClientUtils.checkStatus( this, doc ) )
		{
			return;
		}
		Element tasks = XMLUtils.getElement( doc, "tasks" );
		if( tasks != null && !"0".equals( tasks.getAttribute( "amount" ) ) )
		{
			if( "1".equals( tasks.getAttribute( "reject" ) ) )
			{
				JOptionPane.showMessageDialog( this, "У договора есть задания на возврат лимита (" + tasks.getAttribute( "amount" )
						+ "). Изменение лимита запрещено.", "Сообщение", JOptionPane.WARNING_MESSAGE );
				return;
			}
			if( JOptionPane.showConfirmDialog( this, "У договора есть задания на возврат лимита (" + tasks.getAttribute( "amount" )
					+ "). Изменить лимит?", "Изменение лимита", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
			{
				return;
			}
		}

		Request request = new Request();
		request.setModule( module );
		request.setAction( "UpdateContractLimit" );
		request.setContractID( cid );
		request.setAttribute( "value", value.toPlainString() );
		request.setAttribute( "comment", commentField.getText().trim() );
		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			commentField.setText( "" );
			changed();
		}
	}

	private void updateLimitPeriod()
	{
		BigDecimal delta = parseSum( deltaField );
		if( delta == null )
		{
			return;
		}
		if( daysField.getText().trim().length() == 0 )
		{
			JOptionPane.showMessageDialog( this, "Укажите количество дней", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
			return;
		}

		Request request = new Request();
		request.setModule( module );
		request.setAction( "UpdateContractLimitPeriod" );
		request.setContractID( cid );
		request.setAttribute( "limit", delta.toPlainString() );
		request.setAttribute( "period", daysField.getText().trim() );
		request.setAttribute( "comment", deltaCommentField.getText().trim() );
		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			deltaField.setText( "" );
			deltaCommentField.setText( "" );
			changed();
		}
	}

	/**
	 * Deletes the selected limit return task.
	 */
	@Override
	public void deleteItem()
	{
		String id = ClientUtils.getRowID( this, taskTable, "Выберите задание для удаления", "id" );
		if( id == null || !ClientUtils.confirmDelete( this, "задание" ) )
		{
			return;
		}
		Request request = new Request();
		request.setModule( module );
		request.setAction( "LimitChangeTaskDelete" );
		request.setContractID( cid );
		request.setAttribute( "id", id );
		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			changed();
		}
	}

	private void changed()
	{
		pagePanel.init();
		setData();
		EventBus.publish( new UpdateContractTreeEvent( mid, cid ) );
	}
}
