package seltevo.billing.module.common;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ru.seltevo.common.Utils;

/**
 * Tree of ModTreeNode with check marks. A click on a node (or the space bar) toggles it together
 * with its enabled descendants; a folder is checked when all its children are. The codes are the
 * "id" attributes of the leaves.
 */
public class CheckTree
	extends JTree
{
	private static final long serialVersionUID = 1L;

	public CheckTree( ModTreeNode root )
	{
		super( new DefaultTreeModel( root ) );
		setCellRenderer( new CheckTreeCellRenderer() );
		setRootVisible( true );

		addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				TreePath path = getPathForLocation( e.getX(), e.getY() );
				if( path != null && e.getClickCount() == 1 )
				{
					toggle( path.getLastPathComponent() );
				}
			}
		} );
		addKeyListener( new KeyAdapter()
		{
			@Override
			public void keyPressed( KeyEvent e )
			{
				if( e.getKeyChar() == ' ' && getSelectionPath() != null )
				{
					toggle( getSelectionPath().getLastPathComponent() );
				}
			}
		} );
	}

	private void toggle( Object value )
	{
		if( !isEnabled() || !( value instanceof ModTreeNode ) || !( (ModTreeNode)value ).isEn() )
		{
			return;
		}
		ModTreeNode node = (ModTreeNode)value;
		setSubtree( node, !node.isSel() );
		for( TreeNode parent = node.getParent(); parent instanceof ModTreeNode; parent = parent.getParent() )
		{
			( (ModTreeNode)parent ).setSel( allChildrenSelected( parent ) );
		}
		repaint();
	}

	private static void setSubtree( ModTreeNode node, boolean sel )
	{
		node.setSel( sel );
		for( int i = 0; i < node.getChildCount(); i++ )
		{
			TreeNode child = node.getChildAt( i );
			if( child instanceof ModTreeNode && ( (ModTreeNode)child ).isEn() )
			{
				setSubtree( (ModTreeNode)child, sel );
			}
		}
	}

	private static boolean allChildrenSelected( TreeNode node )
	{
		for( int i = 0; i < node.getChildCount(); i++ )
		{
			TreeNode child = node.getChildAt( i );
			if( !( child instanceof ModTreeNode ) || !( (ModTreeNode)child ).isSel() )
			{
				return false;
			}
		}
		return node.getChildCount() > 0;
	}

	/**
	 * Checks exactly the leaves whose id is in the comma separated list, then marks the folders
	 * all of whose children are checked.
	 */
	public void setCodes( String codes )
	{
		Set<String> ids = new HashSet<String>( Utils.stringToList( codes ) );
		Object root = getModel().getRoot();
		if( root instanceof ModTreeNode )
		{
			setCodes( (ModTreeNode)root, ids );
		}
		repaint();
	}

	private static void setCodes( ModTreeNode node, Set<String> ids )
	{
		if( node.isLeaf() )
		{
			node.setSel( ids.contains( node.getAttribute( "id" ) ) );
			return;
		}
		for( int i = 0; i < node.getChildCount(); i++ )
		{
			if( node.getChildAt( i ) instanceof ModTreeNode )
			{
				setCodes( (ModTreeNode)node.getChildAt( i ), ids );
			}
		}
		node.setSel( allChildrenSelected( node ) );
	}

	/**
	 * Ids of the checked leaves in tree order, comma separated.
	 */
	public String getCodes()
	{
		StringBuilder result = new StringBuilder();
		Object root = getModel().getRoot();
		if( root instanceof ModTreeNode )
		{
			Enumeration<TreeNode> nodes = ( (ModTreeNode)root ).preorderEnumeration();
			while( nodes.hasMoreElements() )
			{
				TreeNode node = nodes.nextElement();
				if( node.isLeaf() && node instanceof ModTreeNode && ( (ModTreeNode)node ).isSel() )
				{
					if( result.length() > 0 )
					{
						result.append( ',' );
					}
					result.append( ( (ModTreeNode)node ).getAttribute( "id" ) );
				}
			}
		}
		return result.toString();
	}

	/**
	 * Disables the leaves whose id is in the comma separated list (they keep their check mark and
	 * cannot be toggled) and enables all other leaves.
	 */
	public void setDisabledNode( String codes )
	{
		Set<String> ids = new HashSet<String>( Utils.stringToList( codes ) );
		Object root = getModel().getRoot();
		if( root instanceof ModTreeNode )
		{
			Enumeration<TreeNode> nodes = ( (ModTreeNode)root ).preorderEnumeration();
			while( nodes.hasMoreElements() )
			{
				TreeNode node = nodes.nextElement();
				if( node.isLeaf() && node instanceof ModTreeNode )
				{
					( (ModTreeNode)node ).setEn( !ids.contains( ( (ModTreeNode)node ).getAttribute( "id" ) ) );
				}
			}
		}
		repaint();
	}
}
