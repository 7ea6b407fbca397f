package seltevo.billing.module.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.DialogContractSelect;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;
import seltevo.help.HelpSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Base of the client's panels. A panel works for one module (module, mid) and, inside a contract
 * card, for one contract (cid); it loads its data from the server in setData and edits the record
 * named by id. Toolbar commands ("newItem", "editItem", "deleteItem", "copyItem", "refresh") come
 * to actionPerformed.
 */
public class BGPanel
	extends JPanel
	implements ActionListener
{
	private static final Logger log = Logger.getLogger( BGPanel.class );

	private static final String CONTRACT_CARD = "seltevo.billing.module.contract.ContractEditor";

	/**
	 * Module the panel sends its requests to, e.g. "contract".
	 */
	protected String module;

	/**
	 * Module instance id.
	 */
	protected int mid;

	/**
	 * Contract the panel shows.
	 */
	protected int cid;

	/**
	 * Id of the record being edited.
	 */
	protected String id;

	/**
	 * The main window.
	 */
	protected JFrame parentFrame;

	/**
	 * Dialog the panel sits in, for panels shown inside one.
	 */
	protected JDialog parentDialog;

	/**
	 * Client settings.
	 */
	protected ClientSetup setup = ClientSetup.getInstance();

	/**
	 * Name of the resource bundle of the panel's package: "package.setup".
	 */
	protected String rb_name = ClientUtils.getRBName( this );

	/**
	 * Layout description module.xml of the panel's package (column headers and such), null when the
	 * package has none. Read once per bundle name and kept in the client settings.
	 */
	protected Document moduleDoc = loadModuleDoc();

	/**
	 * Set by subclasses once their one-time loading is done.
	 */
	protected boolean init = false;

	/**
	 * Flag for subclasses, e.g. to ignore events while they fill their fields.
	 */
	protected boolean fl = false;

	private Document loadModuleDoc()
	{
		Document doc = (Document)setup.getObject( rb_name );
		if( doc == null )
		{
			doc = ClientUtils.getModuleDoc( getClass() );
			if( doc != null )
			{
				setup.putObject( rb_name, doc );
			}
		}
		return doc;
	}

	public void init( JFrame frame, String module, int mid )
	{
		this.parentFrame = frame;
		this.module = module;
		this.mid = mid;
	}

	/**
	 * Loads the panel's data from the server; does nothing by default.
	 */
	public void setData()
	{
	}

	/**
	 * Fills the panel from a server reply; does nothing by default.
	 */
	public void setDocument( Document doc )
	{
	}

	/**
	 * The main window's hot keys call newItem, editItem and deleteItem; a panel that takes these
	 * commands in actionPerformed instead (as the directory and module configuration tabs do) gets
	 * them there.
	 */
	public void newItem()
	{
		forward( "newItem" );
	}

	public void editItem()
	{
		forward( "editItem" );
	}

	public void deleteItem()
	{
		forward( "deleteItem" );
	}

	private boolean forwarding = false;

	private void forward( String command )
	{
		// actionPerformed of this class calls back here: then there is nobody to forward to
		if( !forwarding )
		{
			forwarding = true;
			try
			{
				actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command ) );
			}
			finally
			{
				forwarding = false;
			}
		}
	}

	public void copyItem()
	{
	}

	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		if( "newItem".equals( command ) )
		{
			newItem();
		}
		else if( "editItem".equals( command ) )
		{
			editItem();
		}
		else if( "deleteItem".equals( command ) )
		{
			deleteItem();
		}
		else if( "copyItem".equals( command ) )
		{
			copyItem();
		}
		else if( "refresh".equals( command ) )
		{
			setData();
		}
	}

	public void setID( String id )
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	public void setContractId( int cid )
	{
		this.cid = cid;
	}

	public int getContractId()
	{
		return cid;
	}

	public String getModule()
	{
		return module;
	}

	public JFrame getParentFrame()
	{
		return parentFrame;
	}

	/**
	 * Context of this panel for the web service calls of its components.
	 */
	public ClientContext getContext()
	{
		return new ClientContext( module, mid, cid, rb_name, moduleDoc );
	}

	/**
	 * Sends the request; errors are shown over this panel. Null when there is no reply.
	 */
	public Document getDocument( Request request )
	{
		return TransferManager.getDocument( request, this );
	}

	public byte[] getBytes( Request request )
	{
		return TransferManager.getBytes( request );
	}

	public String getString( Request request )
	{
		return TransferManager.getString( request );
	}

	public InputStream getInputStream( Request request )
	{
		return TransferManager.getInputStream( request );
	}

	/**
	 * Opens the help for the topic, as a rule the class name of the panel.
	 */
	public void openHelp( String topic )
	{
		HelpSystem.getHelpSystem( "client" ).showTopic( topic );
	}

	/**
	 * Opens the card of the contract in a new tab of the main window.
	 */
	public void openContract( int cid )
	{
		openContractCard( cid );
	}

	/**
	 * Opens the contract card (seltevo.billing.module.contract.ContractEditor, built from the main
	 * window and the contract id) in a tab. The card is looked up by name, as menu classes are, since
	 * this base class is compiled before the contract module.
	 */
	static void openContractCard( int cid )
	{
		ShellFrame frame = ShellFrame.getFrame();
		try
		{
			Class<?> clazz = Class.forName( CONTRACT_CARD );
			for( Constructor<?> constructor : clazz.getConstructors() )
			{
				Class<?>[] params = constructor.getParameterTypes();
				if( params.length == 2 && params[0].isInstance( frame ) && params[1] == int.class )
				{
					frame.getTabbedPane().addTab( (BGTabPanel)constructor.newInstance( frame, cid ) );
					return;
				}
			}
			throw new NoSuchMethodException( CONTRACT_CARD + "(frame, int)" );
		}
		catch( Exception e )
		{
			log.error( "Can't open contract " + cid, e );
			JOptionPane.showMessageDialog( frame, "Не удалось открыть договор: " + e, "Ошибка", JOptionPane.ERROR_MESSAGE );
		}
	}

	/**
	 * Popup menu of the table; a new one is created and set if the table has none.
	 */
	public JPopupMenu createPopupMenu( BGTable table )
	{
		JPopupMenu menu = table.getComponentPopupMenu();
		if( menu == null )
		{
			menu = new JPopupMenu();
			table.setComponentPopupMenu( menu );
		}
		return menu;
	}

	/**
	 * Adds to the menu an item that moves the selected row of the table to another contract: one of
	 * the contracts open in tabs is chosen, and the action is sent to the panel's module with the
	 * row's value of column idColumn as parameter idParam and the chosen contract as "cid_to".
	 */
	public void initTransferContractPopup( JPopupMenu menu, final BGTable table, final String action,
										   final String idColumn, final String idParam )
	{
		JMenuItem item = new JMenuItem( "Перенести в другой договор..." );
		item.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				String rowId = ClientUtils.getRowID( BGPanel.this, table, "Выберите строку для переноса", idColumn );
				if( rowId == null )
				{
					return;
				}
				DialogContractSelect dialog = new DialogContractSelect( parentFrame, true, true, String.valueOf( cid ) );
				if( !"ok".equals( dialog.showDialog() ) )
				{
					return;
				}
				String cidTo = dialog.getSingleId();
				if( cidTo == null )
				{
					return;
				}
				Request request = new Request();
				request.setModule( module );
				request.setAction( action );
				request.setContractID( cid );
				request.setAttribute( idParam, rowId );
				request.setAttribute( "cid_to", cidTo );
				if( ClientUtils.checkStatus( BGPanel.this, getDocument( request ) ) )
				{
					setData();
					EventBus.publish( new UpdateContractTreeEvent( mid, cid ) );
					EventBus.publish( new UpdateContractTreeEvent( mid, Utils.parseInt( cidTo ) ) );
				}
			}
		} );
		menu.add( item );
	}
}
