package seltevo.billing.server.tariff;

import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.TariffChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PersonalTariffUpdateEvent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Builds tariff trees. A tariff tree (tariff_tree) belongs to a tariff plan (tariff_tree_link)
 * or is a personal tariff of a contract (contract_tree_link). It holds at most one subtree per
 * module (module_tariff_tree, "mtree"), whose nodes are in mtree_node (parent_node 0 = the root
 * of the subtree). A subtree may extend the subtree of the same module in another tree
 * (module_tariff_tree.parent_tree): the nodes of that one then count as children of its own
 * root, after its own ones, and can't be edited through it. Every change of a subtree's nodes
 * sets its lm (time of the change in milliseconds), by which loaded trees are known to be old.
 */
public class TariffTreeBuilder
{
	/** class path folder of the tariff descriptions of the modules, file <module name>.xml */
	public static final String MODULE_CONFIG_PATH = "/seltevo/billing/common/tariff/";

	private Connection con;
	/** subtree whose nodes this builder changed last */
	private int changedMtreeId = -1;

	public TariffTreeBuilder( Connection con )
	{
		this.con = con;
	}

	/**
	 * Adds an empty tree and returns its id.
	 */
	public int createTree()
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_tree SET parent_tree=0", Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt( 1 );
		}
	}

	/**
	 * Deletes the tree with all its subtrees and their nodes. Returns an error text and deletes
	 * nothing when subtrees of other trees extend subtrees of this one; otherwise null.
	 */
	public String deleteTree( int treeId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=? AND tree_id<>?" ) )
		{
			ps.setInt( 1, treeId );
			ps.setInt( 2, treeId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() && rs.getInt( 1 ) > 0 )
			{
				return "Дерево не может быть удалено: его поддеревья расширены в других деревьях (" + rs.getInt( 1 ) + ").";
			}
		}

		for( int mtreeId : getMtreeIds( treeId ) )
		{
			deleteMtreeById( mtreeId );
		}

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_tree WHERE id=?" ) )
		{
			ps.setInt( 1, treeId );
			ps.executeUpdate();
		}
		return null;
	}

	/**
	 * Whether the tree has a subtree of module mid.
	 */
	public boolean checkMtree( int treeId, int mid )
		throws SQLException
	{
		return getMtreeId( treeId, mid ) > 0;
	}

	/**
	 * Adds the subtree of module mid to the tree; with parentTreeId above 0 it extends the subtree
	 * of the module in that tree and starts with a copy of its root node.
	 */
	public void createMtree( int treeId, int mid, int parentTreeId )
		throws SQLException
	{
		int mtreeId;
		String query = "INSERT INTO module_tariff_tree (mid, tree_id, parent_tree, lm) VALUES (?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, mid );
			ps.setInt( 2, treeId );
			ps.setInt( 3, parentTreeId );
			ps.setLong( 4, System.currentTimeMillis() );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			mtreeId = rs.getInt( 1 );
		}

		if( parentTreeId > 0 )
		{
			int parentMtreeId = getMtreeId( parentTreeId, mid );
			query = "INSERT INTO mtree_node (parent_node, mtree_id, type, data, pos) " +
				"SELECT 0, ?, type, data, pos FROM mtree_node WHERE mtree_id=? AND parent_node=0 ORDER BY id LIMIT 1";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setInt( 1, mtreeId );
				ps.setInt( 2, parentMtreeId );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Deletes the subtree of module mid from the tree with its nodes. Returns an error text and
	 * deletes nothing when the subtree is extended by subtrees of other trees; otherwise null.
	 */
	public String deleteMtree( int treeId, int mid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=? AND mid=?" ) )
		{
			ps.setInt( 1, treeId );
			ps.setInt( 2, mid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() && rs.getInt( 1 ) > 0 )
			{
				return "Поддерево не может быть удалено: его расширяют поддеревья других деревьев (" + rs.getInt( 1 ) + ").";
			}
		}

		int mtreeId = getMtreeId( treeId, mid );
		if( mtreeId > 0 )
		{
			deleteMtreeById( mtreeId );
		}
		return null;
	}

	/**
	 * Puts the nodes of the subtree of module mid of the tree under parent as "item" elements
	 * (id, parent, type, data, pos, editable), followed by the nodes of the subtrees it extends,
	 * which are not editable. With rootNodeId 0 the subtree's own root stays a root (parent 0) and
	 * parent gets the subtree id as attribute "id"; with rootNodeId above 0 the subtree's root is
	 * left out and its children are put under node rootNodeId.
	 */
	public void addMTreeItems( int treeId, int mid, Element parent, boolean editable, int rootNodeId )
		throws SQLException
	{
		addMTreeItems( treeId, mid, parent, editable, rootNodeId, new ArrayList<Integer>() );
	}

	private void addMTreeItems( int treeId, int mid, Element parent, boolean editable, int rootNodeId, List<Integer> passedTrees )
		throws SQLException
	{
		passedTrees.add( treeId );

		int mtreeId = 0;
		int parentTreeId = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_tree FROM module_tariff_tree WHERE tree_id=? AND mid=? ORDER BY id LIMIT 1" ) )
		{
			ps.setInt( 1, treeId );
			ps.setInt( 2, mid );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return;
			}
			mtreeId = rs.getInt( 1 );
			parentTreeId = rs.getInt( 2 );
		}

		if( rootNodeId <= 0 )
		{
			parent.setAttribute( "id", String.valueOf( mtreeId ) );
		}

		int ownRootId = 0;
		String query = "SELECT id, parent_node, type, data, pos FROM mtree_node WHERE mtree_id=? ORDER BY parent_node, pos, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, mtreeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				int id = rs.getInt( 1 );
				int parentNode = rs.getInt( 2 );
				if( parentNode == 0 )
				{
					// the first root counts; an extended subtree's root is replaced by rootNodeId
					if( ownRootId == 0 )
					{
						ownRootId = id;
					}
					if( rootNodeId > 0 || id != ownRootId )
					{
						continue;
					}
				}
				else if( rootNodeId > 0 && parentNode == ownRootId )
				{
					parentNode = rootNodeId;
				}

				Element item = parent.getOwnerDocument().createElement( "item" );
				item.setAttribute( "id", String.valueOf( id ) );
				item.setAttribute( "parent", String.valueOf( parentNode ) );
				item.setAttribute( "type", rs.getString( 3 ) );
				item.setAttribute( "data", Utils.maskNull( rs.getString( 4 ) ) );
				item.setAttribute( "pos", String.valueOf( rs.getInt( 5 ) ) );
				item.setAttribute( "editable", String.valueOf( editable ) );
				parent.appendChild( item );
			}
		}

		int attachTo = rootNodeId > 0 ? rootNodeId : ownRootId;
		if( parentTreeId > 0 && attachTo > 0 && !passedTrees.contains( parentTreeId ) )
		{
			addMTreeItems( parentTreeId, mid, parent, false, attachTo, passedTrees );
		}
	}

	/**
	 * Adds a node of type as the last child of node parent (0 - a root) in subtree mtreeId and
	 * returns its id.
	 */
	public int createMtreeNode( int mtreeId, int parent, String type )
		throws SQLException
	{
		int pos = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT MAX(pos) FROM mtree_node WHERE mtree_id=? AND parent_node=?" ) )
		{
			ps.setInt( 1, mtreeId );
			ps.setInt( 2, parent );
			ResultSet rs = ps.executeQuery();
			if( rs.next() && rs.getObject( 1 ) != null )
			{
				pos = rs.getInt( 1 ) + 1;
			}
		}

		int id;
		String query = "INSERT INTO mtree_node (parent_node, mtree_id, type, data, pos) VALUES (?, ?, ?, '', ?)";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, parent );
			ps.setInt( 2, mtreeId );
			ps.setString( 3, type );
			ps.setInt( 4, pos );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			id = rs.getInt( 1 );
		}
		setChanged( mtreeId );
		return id;
	}

	/**
	 * Deletes the node with all nodes under it.
	 */
	public void deleteMtreeNode( int id )
		throws SQLException
	{
		int mtreeId = getNodeMtreeId( id );

		List<Integer> ids = new ArrayList<Integer>();
		ids.add( id );
		try( PreparedStatement psChildren = con.prepareStatement( "SELECT id FROM mtree_node WHERE parent_node=?" ) )
		{
			// ids grows while it is walked: each node's children are added behind it
			for( int i = 0; i < ids.size(); i++ )
			{
				psChildren.setInt( 1, ids.get( i ) );
				ResultSet rs = psChildren.executeQuery();
				while( rs.next() )
				{
					int child = rs.getInt( 1 );
					if( !ids.contains( child ) )
					{
						ids.add( child );
					}
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM mtree_node WHERE id=?" ) )
		{
			for( int nodeId : ids )
			{
				ps.setInt( 1, nodeId );
				ps.executeUpdate();
			}
		}
		setChanged( mtreeId );
	}

	public void updateMtreeNode( int id, String data )
		throws SQLException
	{
		updateNode( "UPDATE mtree_node SET data=? WHERE id=?", id, data );
	}

	public void setNodePos( int id, int pos )
		throws SQLException
	{
		updateNode( "UPDATE mtree_node SET pos=? WHERE id=?", id, pos );
	}

	/**
	 * Moves the node with its subtree under node parent.
	 */
	public void changeParent( int id, int parent )
		throws SQLException
	{
		updateNode( "UPDATE mtree_node SET parent_node=? WHERE id=?", id, parent );
	}

	/**
	 * When the changed tree is a personal tariff tree, tells of the change of the personal tariffs
	 * that use it: a PersonalTariffUpdateEvent for the scripts and a TariffChangedEvent for the
	 * other parts of the billing. The tree is treeId, else the tree of subtree mtreeId, else the
	 * tree of the subtree this builder changed last (the node nodeId may be deleted already).
	 */
	public void createPersonalTariffTreeUpdateEvent( int userId, int nodeId, int mtreeId, int treeId )
		throws SQLException
	{
		if( treeId <= 0 )
		{
			if( mtreeId <= 0 && nodeId > 0 )
			{
				mtreeId = getNodeMtreeId( nodeId );
			}
			if( mtreeId <= 0 )
			{
				mtreeId = changedMtreeId;
			}
			if( mtreeId <= 0 )
			{
				return;
			}
			try( PreparedStatement ps = con.prepareStatement( "SELECT tree_id FROM module_tariff_tree WHERE id=?" ) )
			{
				ps.setInt( 1, mtreeId );
				ResultSet rs = ps.executeQuery();
				if( !rs.next() )
				{
					return;
				}
				treeId = rs.getInt( 1 );
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT id, cid FROM contract_tree_link WHERE tree_id=?" ) )
		{
			ps.setInt( 1, treeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				int cid = rs.getInt( 2 );
				EventProcessor.getProcessor().addEvent( new PersonalTariffUpdateEvent( userId, cid, rs.getInt( 1 ) ) );
				BillingEventBus.publish( new TariffChangedEvent( cid ) );
			}
		}
	}

	/**
	 * Who the tree belongs to, e.g. "Тарифный план 'Base'" or "Договор '0001', персональный тариф
	 * 'Special'"; empty when it belongs to nobody.
	 */
	public String getTreeRef( int treeId )
		throws SQLException
	{
		String query = "SELECT tariff_plan.title FROM tariff_tree_link INNER JOIN tariff_plan ON tariff_tree_link.tpid=tariff_plan.id " +
			"WHERE tariff_tree_link.tree_id=? ORDER BY tariff_plan.id LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, treeId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				return "Тарифный план '" + rs.getString( 1 ) + "'";
			}
		}

		query = "SELECT contract.title, contract_tree_link.title FROM contract_tree_link INNER JOIN contract ON contract_tree_link.cid=contract.id " +
			"WHERE contract_tree_link.tree_id=? ORDER BY contract_tree_link.id LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, treeId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				return "Договор '" + rs.getString( 1 ) + "', персональный тариф '" + Utils.maskNull( rs.getString( 2 ) ) + "'";
			}
		}
		return "";
	}

	/**
	 * The tariff description of the module (node types of its trees), null when the module has
	 * none.
	 */
	public byte[] getModuleTariffConfig( String module )
		throws IOException
	{
		try( InputStream in = TariffTreeBuilder.class.getResourceAsStream( MODULE_CONFIG_PATH + module + ".xml" ) )
		{
			return in != null ? Utils.readByBlock( in ) : null;
		}
	}

	/**
	 * The subtree of module mid of the tree, 0 when there is none.
	 */
	private int getMtreeId( int treeId, int mid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=? ORDER BY id LIMIT 1" ) )
		{
			ps.setInt( 1, treeId );
			ps.setInt( 2, mid );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	private List<Integer> getMtreeIds( int treeId )
		throws SQLException
	{
		List<Integer> result = new ArrayList<Integer>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM module_tariff_tree WHERE tree_id=?" ) )
		{
			ps.setInt( 1, treeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		return result;
	}

	private void deleteMtreeById( int mtreeId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM mtree_node WHERE mtree_id=?" ) )
		{
			ps.setInt( 1, mtreeId );
			ps.executeUpdate();
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM module_tariff_tree WHERE id=?" ) )
		{
			ps.setInt( 1, mtreeId );
			ps.executeUpdate();
		}
	}

	/**
	 * The subtree of the node, 0 when there is no such node.
	 */
	private int getNodeMtreeId( int nodeId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT mtree_id FROM mtree_node WHERE id=?" ) )
		{
			ps.setInt( 1, nodeId );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	private void updateNode( String query, int id, Object value )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setObject( 1, value );
			ps.setInt( 2, id );
			ps.executeUpdate();
		}
		setChanged( getNodeMtreeId( id ) );
	}

	/**
	 * Notes the change of the subtree's nodes in its lm.
	 */
	private void setChanged( int mtreeId )
		throws SQLException
	{
		if( mtreeId <= 0 )
		{
			return;
		}
		changedMtreeId = mtreeId;
		try( PreparedStatement ps = con.prepareStatement( "UPDATE module_tariff_tree SET lm=? WHERE id=?" ) )
		{
			ps.setLong( 1, System.currentTimeMillis() );
			ps.setInt( 2, mtreeId );
			ps.executeUpdate();
		}
	}
}
