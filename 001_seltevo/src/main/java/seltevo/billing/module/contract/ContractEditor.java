package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Contract window: a tab of the main window (tab id "contract_" + cid) with the contract's own tabs
 * "Договор" (header, section tree and sub-panels), "Карточка" and "Отчеты". The panels are built by
 * class name; the first one at once, the others when their tab is first chosen.
 */
public class ContractEditor extends BGTabPanel
{
	private static final String[][] PANELS = {
		{ "Договор", "seltevo.billing.module.contract.ContractPanel_Parameters" },
		{ "Карточка", "seltevo.billing.module.contract.ContractPanel_Card" },
		{ "Отчеты", "seltevo.billing.module.contract.ContractPanel_Report" } };

	private JTabbedPane tabbedPane = new JTabbedPane( JTabbedPane.TOP );
	private String contractTitle;

	public ContractEditor( JFrame frame, int cid )
	{
		super( "contract_" + cid, "Договор " + cid );
		init( frame, "contract", 0 );
		this.cid = cid;

		setLayout( new BorderLayout() );
		add( tabbedPane, BorderLayout.CENTER );

		for( String[] panel : PANELS )
		{
			tabbedPane.addTab( panel[0], new ContractPanelContainer( this, panel[1], false, Thread.NORM_PRIORITY ) );
		}

		// The selected tab (the first one) is built and loaded now, so the tab title is the
		// contract's title when the window is added to the main window.
		setData();

		tabbedPane.addChangeListener( new ChangeListener()
		{
			public void stateChanged( ChangeEvent e )
			{
				// A tab built here for the first time loads its data; one already built keeps what
				// it shows.
				ContractPanelContainer container = getSelectedContainer();
				if( container != null && container.getComponentCount() == 0 )
				{
					ContractPanel panel = container.getPanel();
					container.revalidate();
					if( panel != null )
					{
						panel.setData();
					}
				}
			}
		} );
	}

	public int getContractID()
	{
		return cid;
	}

	public ClientSetup getSetup()
	{
		return setup;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	/**
	 * The contract's title (number), as the contract panel loaded it: it becomes the tab's title.
	 */
	public void setContractTitle( String title )
	{
		contractTitle = title;
		setTabTitle( title );
	}

	private ContractPanelContainer getSelectedContainer()
	{
		Component comp = tabbedPane.getSelectedComponent();
		return comp instanceof ContractPanelContainer ? (ContractPanelContainer)comp : null;
	}

	/**
	 * The panel of the selected tab (built if it was not yet), null if it could not be built.
	 */
	private ContractPanel getSelectedPanel()
	{
		ContractPanelContainer container = getSelectedContainer();
		return container != null ? container.getPanel() : null;
	}

	@Override
	public void setData()
	{
		ContractPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.setData();
		}
	}

	@Override
	public void newItem()
	{
		ContractPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.newItem();
		}
	}

	@Override
	public void editItem()
	{
		ContractPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.editItem();
		}
	}

	@Override
	public void deleteItem()
	{
		ContractPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.deleteItem();
		}
	}

	/**
	 * Deletes the contract on the server after confirmation, saving it first to a folder of the
	 * contract archive if the user wants it. True when the contract was deleted: the caller then
	 * closes this tab.
	 */
	public boolean deleteContract()
	{
		String name = contractTitle != null ? contractTitle : String.valueOf( cid );
		if( !ClientUtils.confirm( this, "Удалить договор " + name + "?", "Удаление договора" ) )
		{
			return false;
		}

		int answer = JOptionPane.showConfirmDialog( this, "Сохранить договор в архиве перед удалением?",
													"Удаление договора", JOptionPane.YES_NO_CANCEL_OPTION );
		if( answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION )
		{
			return false;
		}

		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "DeleteContract" );
		request.setContractID( cid );
		if( answer == JOptionPane.YES_OPTION )
		{
			String folder = selectArchiveFolder();
			if( folder == null )
			{
				return false;
			}
			// save=0 means "archive first"
			request.setAttribute( "save", "0" );
			request.setAttribute( "folder", folder );
		}
		else
		{
			request.setAttribute( "save", "1" );
		}

		return ClientUtils.checkStatus( this, getDocument( request ) );
	}

	/**
	 * The archive folder for the deleted contract: the only one without asking, otherwise chosen in
	 * FolderSelect. Null when the list can't be loaded or the choice was cancelled.
	 */
	private String selectArchiveFolder()
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( "ArchiveFoldersList" );
		Document doc = getDocument( request );
		if( !ClientUtils.checkStatus( this, doc ) )
		{
			return null;
		}

		DefaultComboBoxModel model = ClientUtils.buildComboBox( XMLUtils.getElement( doc, "folder_list" ), "/" );
		if( model.getSize() == 0 )
		{
			return "/";
		}
		if( model.getSize() == 1 )
		{
			return (String)( (ComboBoxItem)model.getElementAt( 0 ) ).getObject();
		}
		return new FolderSelect( new JComboBox( model ), parentFrame ).getFolder();
	}
}
