package seltevo.billing.server.tariff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * A module subtree of a tariff tree loaded for calculations: its nodes (mtree_node) and, under
 * its root after its own ones, the nodes of the subtrees it extends. Requests go down from the
 * root: at each node the node's processor decides whether the request goes on to the node's
 * children, which are tried in position order until one of them accepts the request. The
 * processor of a node type is the class named by attribute "class" of the type's element
 * (/data/tree/node) in the module's tariff description; a node without one passes requests on.
 */
public class TariffModuleTree
{
	private static final Logger log = Logger.getLogger( TariffModuleTree.class );

	/**
	 * Handles requests at one node of a tree. One instance serves one node; it may keep state
	 * between requests (a request with "action" "reset" asks to clear it).
	 */
	public interface NodeProcessor
	{
		/**
		 * Called once after the instance is made, with the node's id, type and data.
		 */
		void init( int nodeId, String type, String data );

		/**
		 * Handles the request at the node; true when the request goes on to its children.
		 */
		boolean processRequest( TariffRequest request );
	}

	private static class Node
	{
		private NodeProcessor processor;
		private final List<Node> children = new ArrayList<Node>();
	}

	private final int id;
	private final int mid;
	private final String stamp;
	private Node root;

	private TariffModuleTree( int id, int mid, String stamp )
	{
		this.id = id;
		this.mid = mid;
		this.stamp = stamp;
	}

	/**
	 * The subtree id (module_tariff_tree.id).
	 */
	public int getId()
	{
		return id;
	}

	public int getMid()
	{
		return mid;
	}

	/**
	 * The lm values of the subtree and of the subtrees it extends, as they were at loading.
	 */
	public String getStamp()
	{
		return stamp;
	}

	/**
	 * Passes the request down the tree from the root.
	 */
	public void processRequest( TariffRequest request )
	{
		if( root != null )
		{
			processNode( root, request );
		}
	}

	private void processNode( Node node, TariffRequest request )
	{
		if( node.processor != null && !node.processor.processRequest( request ) )
		{
			return;
		}
		for( Node child : node.children )
		{
			if( request.wasAccepted() )
			{
				return;
			}
			processNode( child, request );
		}
	}

	/**
	 * The lm values of the subtree and of the subtrees it extends, joined with ','; null when
	 * there is no subtree mtreeId.
	 */
	public static String loadStamp( Connection con, int mtreeId )
		throws SQLException
	{
		List<int[]> chain = new ArrayList<int[]>();
		List<Long> lms = loadChain( con, mtreeId, chain );
		return chain.isEmpty() ? null : Utils.listToString( lms );
	}

	/**
	 * Loads subtree mtreeId with the nodes it extends; the processors come from the tariff
	 * description of module. Null when there is no subtree mtreeId.
	 */
	public static TariffModuleTree load( Connection con, String module, int mtreeId )
		throws SQLException
	{
		// chain: the subtree and the ones it extends, each as {id, mid}
		List<int[]> chain = new ArrayList<int[]>();
		List<Long> lms = loadChain( con, mtreeId, chain );
		if( chain.isEmpty() )
		{
			return null;
		}

		TariffModuleTree tree = new TariffModuleTree( mtreeId, chain.get( 0 )[1], Utils.listToString( lms ) );
		Map<String, String> classes = loadProcessorClasses( con, module );

		String query = "SELECT id, parent_node, type, data FROM mtree_node WHERE mtree_id=? ORDER BY pos, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int[] mtree : chain )
			{
				ps.setInt( 1, mtree[0] );
				ResultSet rs = ps.executeQuery();
				// all nodes first, then the links, as a parent may come after its children
				List<int[]> links = new ArrayList<int[]>();
				Map<Integer, Node> nodes = new HashMap<Integer, Node>();
				int rootId = 0;
				while( rs.next() )
				{
					int nodeId = rs.getInt( 1 );
					int parentId = rs.getInt( 2 );
					if( parentId == 0 )
					{
						// only the first root counts; the root of an extended subtree is the own root
						if( rootId != 0 )
						{
							continue;
						}
						rootId = nodeId;
						if( tree.root == null )
						{
							tree.root = new Node();
							tree.root.processor = makeProcessor( classes, nodeId, rs.getString( 3 ), rs.getString( 4 ) );
						}
						nodes.put( nodeId, tree.root );
						continue;
					}
					Node node = new Node();
					node.processor = makeProcessor( classes, nodeId, rs.getString( 3 ), rs.getString( 4 ) );
					nodes.put( nodeId, node );
					links.add( new int[] { nodeId, parentId } );
				}
				// an extended subtree counts only under an own root
				if( tree.root == null )
				{
					break;
				}
				for( int[] link : links )
				{
					Node parent = nodes.get( link[1] );
					if( parent != null )
					{
						parent.children.add( nodes.get( link[0] ) );
					}
				}
			}
		}
		return tree;
	}

	/**
	 * Fills chain with {id, mid} of subtree mtreeId and the subtrees it extends, in that order,
	 * and returns their lm values.
	 */
	private static List<Long> loadChain( Connection con, int mtreeId, List<int[]> chain )
		throws SQLException
	{
		List<Long> result = new ArrayList<Long>();
		String query = "SELECT id, mid, parent_tree, lm FROM module_tariff_tree WHERE id=?";
		String parentQuery = "SELECT id, mid, parent_tree, lm FROM module_tariff_tree WHERE tree_id=? AND mid=? ORDER BY id LIMIT 1";
		List<Integer> passedTrees = new ArrayList<Integer>();
		try( PreparedStatement ps = con.prepareStatement( query );
			PreparedStatement psParent = con.prepareStatement( parentQuery ) )
		{
			ps.setInt( 1, mtreeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				int mid = rs.getInt( 2 );
				int parentTree = rs.getInt( 3 );
				chain.add( new int[] { rs.getInt( 1 ), mid } );
				result.add( rs.getLong( 4 ) );
				if( parentTree <= 0 || passedTrees.contains( parentTree ) )
				{
					break;
				}
				passedTrees.add( parentTree );
				psParent.setInt( 1, parentTree );
				psParent.setInt( 2, mid );
				rs = psParent.executeQuery();
			}
		}
		return result;
	}

	/**
	 * Processor class names of the node types of the module.
	 */
	private static Map<String, String> loadProcessorClasses( Connection con, String module )
	{
		Map<String, String> result = new HashMap<String, String>();
		try
		{
			byte[] config = new TariffTreeBuilder( con ).getModuleTariffConfig( module );
			if( config == null )
			{
				log.warn( "No tariff description of module " + module );
				return result;
			}
			Document doc = XMLUtils.parseDocument( new ByteArrayInputStream( config ) );
			if( doc == null )
			{
				log.error( "Wrong tariff description of module " + module );
				return result;
			}
			for( Element el : XMLUtils.selectElements( doc, "/data/tree/node" ) )
			{
				String className = el.getAttribute( "class" );
				if( Utils.notBlankString( className ) )
				{
					result.put( el.getAttribute( "type" ), className );
				}
			}
		}
		catch( IOException e )
		{
			log.error( "Can't read tariff description of module " + module, e );
		}
		return result;
	}

	private static NodeProcessor makeProcessor( Map<String, String> classes, int nodeId, String type, String data )
	{
		String className = classes.get( type );
		if( className == null )
		{
			return null;
		}
		NodeProcessor processor = Utils.newInstance( className, NodeProcessor.class );
		if( processor == null )
		{
			log.error( "Can't make processor " + className + " of tariff node type " + type );
			return null;
		}
		processor.init( nodeId, type, Utils.maskNull( data ) );
		return processor;
	}
}
