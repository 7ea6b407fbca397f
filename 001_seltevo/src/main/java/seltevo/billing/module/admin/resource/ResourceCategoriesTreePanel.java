/*
 * Abstract panel that shows a server-supplied tree of resource categories and, through an editor
 * panel, lets the user add, edit and delete them. A subclass's init() must set actionPrefix and
 * editorPanel before jbInit runs, because jbInit adds the editor and registers a listener on it.
 * setData requests actionPrefix + "Table", loads the reply into the model through setDocument,
 * expands every branch, and reselects the node that was selected before by matching its id.
 * editItem and newItem show the editor, and hiding it reloads the tree. deleteItem sends
 * actionPrefix + "Delete" for a selected node with no children. editMode chooses whether a comment
 * column appears next to the category column.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.DefaultTreeTableModel;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.common.table.tree.TreeNode;
import seltevo.billing.module.common.table.tree.TreeTableModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель дерева категорий ресурсов.
 */
public abstract class ResourceCategoriesTreePanel extends BGPanel {
  
  /**
   * Joined with "Table" and "Delete" to form the action names, so a subclass must set it in
   * init().
   */
  protected String actionPrefix;
  /**
   * Passed to model.load together with the "data" node on every reload.
   */
  protected String currentId;

  private DefaultTreeTableModel<DataTreeNode> model;
  private JTreeTable dataTree;
  /**
   * Must be non-null before jbInit runs, which means it has to be assigned in the subclass's
   * init().
   */
  protected CategoryEditor editorPanel;
  
  protected boolean editMode;
  
  /**
   * init comes before jbInit so that the subclass fields exist when the layout is built.
   */
  public ResourceCategoriesTreePanel(boolean editMode) {
    this.editMode = editMode;
    
    init();
    jbInit();
  }
  
  protected abstract void init();
  
  private void jbInit() {
    // A synthetic root labelled "Все категории". Server categories are loaded beneath it.
    final DataTreeNode root = new DataTreeNode();
    root.title = "Все категории";
    
    DefaultTreeTableModel.GetTreeNodeFromElement<DataTreeNode> parser = new DefaultTreeTableModel.GetTreeNodeFromElement<DataTreeNode>() {
      @Override
      public DataTreeNode getFromElement(Element el) {
        DataTreeNode result = new DataTreeNode();
        
        // -1 is the fallback passed for an id attribute that cannot be parsed.
        result.id = Utils.parseInt(el.getAttribute("id"), -1);
        result.title = el.getAttribute("title");
        result.comment = el.getAttribute("comment");

        result.loaded = true;
        
        return result;
      }
    };
    
    // DataTreeNode.getValueAt maps column 0 to the title and column 1 to the comment, so the
    // second column exists only in edit mode.
    if(editMode) {
      model = new DefaultTreeTableModel<>(
          root,
          new String[] { "Категория", "Комментарий" }, 
          new Class[] { TreeTableModel.class, String.class },
          parser);
    } else {
      model = new DefaultTreeTableModel<>(
          root,
          new String[] { "Категория" }, 
          new Class[] { TreeTableModel.class },
          parser);
    }
    
    dataTree = new JTreeTable(model);
    
    setLayout(new GridBagLayout());
    add(new JScrollPane(dataTree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    editorPanel.setVisible(false);
    
    // Hiding the editor, for example after a save, reloads the tree so that changes show up.
    editorPanel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e) {
        setData();
      }
    });
    
    // The root starts out selected, so newItem has a parent even before the user clicks anything.
    dataTree.getTree().setSelectionPath(new TreePath(root));
    ClientUtils.addShowCodeListener(dataTree, model);
  }
  
  @Override
  public void init(JFrame frame, String module, int mid) {
    super.init(frame, module, mid);
    editorPanel.init(frame, module, mid);
  }

  @Override
  public void setData() {
    // The selection is captured before the reload because loading rebuilds the nodes. It is
    // restored afterwards by id, not by object.
    DataTreeNode selectedNode = model.getSelectedNode();
    
    Request request = new Request();
    request.setModule(module);
    request.setAction(actionPrefix + "Table");
    request.setAttribute("mid", mid);
    Document doc = getDocument(request);
    if(ClientUtils.checkStatus(this, doc)) {
      setDocument(doc);
    }
    
    // If nothing was selected before the reload, no selection is restored.
    if(selectedNode != null) {
      setSelectedId(selectedNode.id);
    }
  }
  
  @Override
  public void setDocument(Document doc) {
    // The status is checked here as well because setDocument is public and can be called directly
    // with any document.
    if(ClientUtils.checkStatus(this, doc)) {
      Node info = XMLUtils.getNode(doc, "data");
      model.load(info, currentId, true);
      expandNode(dataTree.getTree(), model.getRoot());
    }
  }
  
  /**
   * Depth-first walk that expands each non-leaf child and then recurses into it. Leaves are
   * skipped, since there is nothing to expand.
   */
  private static void expandNode(JTree tree, TreeNode<?> start) {
    if(start.child != null) {
      for(TreeNode<?> child : start.child) {
        if(!child.isLeaf()) {
          TreePath tp = new TreePath(child.getPath());
          tree.expandPath(tp);
          expandNode(tree, child);
        }
      }
    }
  }
  
  @Override
  public void editItem() {
    DataTreeNode node = model.getSelectedNode();
    if(node == null) {
      JOptionPane.showMessageDialog(this, "Выберите категорию для редактирования", "Ошибка", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Editing passes the node's own id. newItem instead passes "0" along with the selected node as
    // parent.
    editorPanel.setID(String.valueOf(node.id));
    editorPanel.setData();
    editorPanel.setVisible(true);
  }
  
  @Override
  public void newItem() {
    DataTreeNode node = model.getSelectedNode();
    if(node == null) {
      JOptionPane.showMessageDialog(this, "Выберите родительскую категорию", "Сообщение", JOptionPane.ERROR_MESSAGE);
      return;
    }

    editorPanel.setID("0");
    editorPanel.setParentId(node.id);
    editorPanel.setData();
    editorPanel.setVisible(true);
  }

  @Override
  public void deleteItem() {
    DataTreeNode node = model.getSelectedNode();
    // A node whose id is 0 is refused in the same way as having no selection.
    if(node == null || node.id == 0) {
      JOptionPane.showMessageDialog(this, "Выберите строку для удаления", "Сообщение", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Only categories without children can be deleted. A category with subcategories is refused
    // before the confirmation dialog appears.
    if(node.getChildCount() > 0) {
      JOptionPane.showMessageDialog(this, "Удаление невозможно", "Сообщение", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    if(!ClientUtils.confirmDelete(this, node.title)) {
      return;
    }

    Request request = new Request();
    request.setModule(module);
    request.setAction(actionPrefix + "Delete");
    request.setModuleID(mid);
    request.setAttribute("id", String.valueOf(node.id));
    // On success the tree is reloaded, and setData reselects the deleted node's id only if it
    // still exists.
    if(ClientUtils.checkStatus(this, getDocument(request))) {
      setData();
    }
  }
  
  /**
   * Returns null when nothing is selected, which the callers check as a blank string.
   */
  public String getSelectedId() {
    String result = null;
    DataTreeNode node = model.getSelectedNode();
    if(node != null) {
      result = String.valueOf(node.id);
    }
    return result;
  }

  /**
   * The root is compared first because getSelectedNode searches only the descendants of the node
   * it is given.
   */
  public void setSelectedId(int id) {
    DataTreeNode root = model.getRoot();
    DataTreeNode selectedNode = null;
    if(root.id == id) {
      selectedNode = root;
    } else {
      selectedNode = getSelectedNode(root, id);
    }
    if(selectedNode != null) {
      dataTree.getTree().setSelectionPath(new TreePath(model.getPathToRoot(selectedNode)));
    }
  }
  
  /**
   * Recursive depth-first search in child order. The first node with a matching id wins, and null
   * is returned when none matches.
   */
  private DataTreeNode getSelectedNode(DataTreeNode node, int id) {
    int childs = node.getChildCount();
    for(int i=0; i<childs; i++) {
      if(node.getChild(i).id == id) {
        return node.getChild(i);
      }
      if(node.getChild(i).getChildCount() > 0) {
        DataTreeNode subnode = getSelectedNode(node.getChild(i), id);
        if(subnode != null) {
          return subnode;
        }
      }
    }
    return null;
  }
  
  private static class DataTreeNode extends TreeNode<DataTreeNode> {
    /**
     * These icons are static, so every node shares the same two instances.
     */
    protected final static Icon folderIcon = ClientUtils.getIcon("folder2");
    protected final static Icon leafIcon = ClientUtils.getIcon("page");
    
    private String title;
    private String comment;

    @Override
    public Object getValueAt(int column) {
      switch (column) {
        case 0:
          return title;
        case 1:
          return comment;
      }
      return null;
    }

    @Override
    public Icon getIcon() {
      // A node with any children gets the folder icon. A node with zero children gets the page
      // icon.
      return getChildCount() <= 0 ? leafIcon : folderIcon;
    }
  }

  public JTreeTable getTree() {
    return dataTree;
  }
}
