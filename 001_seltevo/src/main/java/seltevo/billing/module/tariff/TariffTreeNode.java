package seltevo.billing.module.tariff;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.tree.MutableTreeNode;

import org.w3c.dom.Element;

import seltevo.billing.module.tariff.directory.DirectoriesManager;

/**
 * A node of a module's tariff tree. The node keeps its stored id, type and data, its children and
 * the Swing tree node that shows it; children are loaded lazily from the elements of the tree reply.
 */
public interface TariffTreeNode
	extends Comparable
{
	public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray );

	public int getId();

	public int getMTreeId();

	public String getType();

	public void setData( String data );

	public void setEditable( boolean value );

	public boolean getEditable();

	public void setDirManager( DirectoriesManager value );

	public ModuleTariffConfig getModuleTreeConfig();

	public TariffTreeNode getParent();

	public void changeParent( TariffTreeNode parent );

	public List<TariffTreeNode> getChilds();

	public void addChild( TariffTreeNode newChild );

	public void loadChilds();

	public void loadAllDescendant();

	public void removeNode();

	public TariffTreeNode clone( TariffTreeNode newParent );

	public MutableTreeNode getViewableTreeNode();

	/** Component drawn for the node in the tree. */
	public Component getView();

	/** Component shown while the node is edited in place. */
	public Component getEditor();

	/** Extra component drawn next to the view. */
	public Component getUtils();

	public JPopupMenu getRightClickMenu();

	public void setFind( boolean value );

	public boolean wasFind();

	public void serializeToXML( Element el );

	public void loadFromXML( Element el );

	public void serializeChildsToXML( Element el );

	public void loadChildsFromXML( Element el );
}
