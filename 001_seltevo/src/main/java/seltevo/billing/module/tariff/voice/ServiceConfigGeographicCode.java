package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;
import seltevo.billing.module.tariff.voice.table.CodeModel;
import seltevo.billing.module.tariff.voice.table.CodeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Geographic codes of a voice module: the tree of dialing prefixes, each with its call direction
 * and optional start/end levels. Codes are edited in CodeEditor and written to a file in
 * ExportEditor. Requests go to the tariff.voice module.
 */
public class ServiceConfigGeographicCode extends ServiceConfigTabbedPanel
{
	private CodeModel model = new CodeModel();
	private JTreeTable tree = new JTreeTable( model );
	private CodeEditor codeEditor = new CodeEditor( this );
	private ExportEditor exportEditor = new ExportEditor( this );

	public ServiceConfigGeographicCode()
	{
		setLayout( new GridBagLayout() );
		model.init( tree.getTree() );

		DialogToolBar toolBar = new DialogToolBar();
		toolBar.setFloatable( false );
		toolBar.setDefaultButtons( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				if( "export".equals( e.getActionCommand() ) )
				{
					codeEditor.setVisible( false );
					exportEditor.startEdit();
				}
			}
		} );
		toolBar.setToolBar( new String[] { "export" } );

		add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JScrollPane( tree ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( codeEditor, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		add( exportEditor, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		codeEditor.setVisible( false );
		exportEditor.setVisible( false );

		tree.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				if( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 )
				{
					editItem();
				}
			}
		} );
	}

	public JTreeTable getTree()
	{
		return tree;
	}

	private Request newRequest( String action )
	{
		Request req = new Request();
		req.setModule( "tariff.voice" );
		req.setModuleID( mid );
		req.setAction( action );
		return req;
	}

	/**
	 * The reply holds the codes as nested "n" elements, which CodeModel reads directly.
	 */
	public void setData()
	{
		model.load( getInputStream( newRequest( "Code" ) ) );
		tree.getTree().expandRow( 0 );
		tree.updateUI();
	}

	/**
	 * Fills the combo with the module's call directions (ids as strings).
	 */
	public void loadDest( BGComboBox combo )
	{
		Document doc = getDocument( newRequest( "DestList" ) );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			ClientUtils.buildComboBox( combo, XMLUtils.getElement( doc, "list" ), "" );
		}
	}

	/**
	 * Creates a direction and selects it in the combo.
	 */
	public void createDest( String title, BGComboBox combo )
	{
		Request req = newRequest( "DestUpdate" );
		req.setAttribute( "id", 0 );
		req.setAttribute( "title", title );
		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			String id = doc.getDocumentElement().getAttribute( "id" );
			loadDest( combo );
			ClientUtils.setComboBoxSelection( combo, id );
		}
	}

	/**
	 * Stores a new or changed code on the server; true when the server accepted it.
	 */
	public boolean updateCode( CodeNode node )
	{
		Request req = newRequest( "CodeUpdate" );
		req.setAttribute( "code", node.prefix );
		req.setAttribute( "dest_id", node.destId );
		req.setAttribute( "level_start", Utils.maskNull( node.levelStart ) );
		req.setAttribute( "level_end", Utils.maskNull( node.levelEnd ) );
		return ClientUtils.checkStatus( this, getDocument( req ) );
	}

	/**
	 * Writes the codes, one per line as "code;direction;start level;end level", either all or the
	 * subtree of the given prefix. Returns false (after a message) when writing fails.
	 */
	public boolean saveToFile( File file, String prefix )
	{
		CodeNode root = (CodeNode)model.getRoot();
		CodeNode start = root;
		if( prefix != null )
		{
			start = root.findParentNode( prefix );
		}
		try
		{
			Writer writer = new OutputStreamWriter( new FileOutputStream( file ), "Cp1251" );
			try
			{
				writeNode( writer, start );
			}
			finally
			{
				writer.close();
			}
			return true;
		}
		catch( Exception e )
		{
			JOptionPane.showMessageDialog( this, "Ошибка: " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE );
			return false;
		}
	}

	private void writeNode( Writer writer, CodeNode node )
		throws Exception
	{
		// the root and the top "all codes" node have no own code
		if( Utils.notBlankString( node.prefix ) )
		{
			writer.write( node.prefix + ";" + Utils.maskNull( node.dest ) + ";" + Utils.maskNull( node.levelStart ) + ";"
						  + Utils.maskNull( node.levelEnd ) + "\r\n" );
		}
		for( int i = 0; i < node.getChildCount(); i++ )
		{
			writeNode( writer, node.getChild( i ) );
		}
	}

	private CodeNode getSelectedNode()
	{
		TreePath path = tree.getTree().getSelectionPath();
		if( path == null )
		{
			return null;
		}
		CodeNode node = (CodeNode)path.getLastPathComponent();
		return Utils.notBlankString( node.prefix ) ? node : null;
	}

	public void newItem()
	{
		exportEditor.setVisible( false );
		codeEditor.startEdit( null );
	}

	public void editItem()
	{
		CodeNode node = getSelectedNode();
		if( node == null )
		{
			JOptionPane.showMessageDialog( this, "Выберите код!", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		exportEditor.setVisible( false );
		codeEditor.startEdit( node );
	}

	/**
	 * Removes the selected code; its subcodes move up to its parent.
	 */
	public void deleteItem()
	{
		CodeNode node = getSelectedNode();
		if( node == null )
		{
			JOptionPane.showMessageDialog( this, "Выберите код!", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( JOptionPane.showConfirmDialog( this, "Удалить код " + node.prefix + "?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
		{
			Request req = newRequest( "CodeDelete" );
			req.setAttribute( "code", node.prefix );
			if( ClientUtils.checkStatus( this, getDocument( req ) ) )
			{
				node.removeFromParent();
				tree.updateUI();
			}
		}
	}
}
