package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Modules of the contract: the modules the contract uses on the left, the other modules of the
 * billing on the right. Adding takes the modules chosen on the right, removing the one chosen on
 * the left.
 */
public class ContractSubPanel_Modules extends ContractSubPanel
{
	private JList selectedList = new JList();
	private JList availableList = new JList();

	public ContractSubPanel_Modules()
	{
		jbInit();
	}

	private void jbInit()
	{
		BGButton addButton = new BGButton( "<< Добавить" );
		BGButton removeButton = new BGButton( "Удалить >>" );

		JPanel selectedPanel = new JPanel( new GridBagLayout() );
		selectedPanel.setBorder( new BGTitleBorder( " Модули договора " ) );
		selectedPanel.add( new JScrollPane( selectedList ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel availablePanel = new JPanel( new GridBagLayout() );
		availablePanel.setBorder( new BGTitleBorder( " Доступные модули " ) );
		availablePanel.add( new JScrollPane( availableList ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel buttonPanel = new JPanel( new GridBagLayout() );
		buttonPanel.add( addButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		buttonPanel.add( removeButton, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( selectedPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( buttonPanel, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( availablePanel, new GridBagConstraints( 2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		addButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				newItem();
			}
		} );
		removeButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				deleteItem();
			}
		} );
		// A double click on an available module adds it.
		availableList.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				if( e.getClickCount() == 2 )
				{
					newItem();
				}
			}
		} );
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractModuleList" );
		request.setContractID( cid );
		setDocument( getDocument( request ) );
	}

	@Override
	public void setDocument( Document doc )
	{
		if( ClientUtils.checkStatus( this, doc ) )
		{
			ClientUtils.buildList( selectedList, XMLUtils.getElement( doc, "list_select" ) );
			ClientUtils.buildList( availableList, XMLUtils.getElement( doc, "list_avaliable" ) );
		}
	}

	/**
	 * Adds the modules chosen in the list of available modules.
	 */
	@Override
	public void newItem()
	{
		StringBuilder ids = new StringBuilder();
		for( Object value : availableList.getSelectedValuesList() )
		{
			if( ids.length() > 0 )
			{
				ids.append( ',' );
			}
			ids.append( ((ListItem)value).getAttribute( "id" ) );
		}
		if( ids.length() == 0 )
		{
			JOptionPane.showMessageDialog( this, "Выберите модули для добавления", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return;
		}

		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractModuleAdd" );
		request.setContractID( cid );
		request.setAttribute( "module_ids", ids.toString() );
		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			changed();
		}
	}

	/**
	 * Removes the module chosen in the contract's list.
	 */
	@Override
	public void deleteItem()
	{
		ListItem item = (ListItem)selectedList.getSelectedValue();
		if( item == null )
		{
			JOptionPane.showMessageDialog( this, "Выберите модуль для удаления", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( !ClientUtils.confirmDelete( this, item ) )
		{
			return;
		}

		Request request = new Request();
		request.setModule( module );
		request.setAction( "ContractModuleDelete" );
		request.setContractID( cid );
		request.setAttribute( "module_id", item.getAttribute( "id" ) );
		if( ClientUtils.checkStatus( this, getDocument( request ) ) )
		{
			changed();
		}
	}

	private void changed()
	{
		setData();
		// The contract tree shows a node per module.
		EventBus.publish( new UpdateContractTreeEvent( mid, cid ) );
	}
}
