/*
 * Provides the base for nodes in a tariff tree. Each node pairs its own model with a Swing
 * DefaultMutableTreeNode for display, a popup menu built on first use and an in-place editor
 * panel. init takes this node's list of pending XML child elements out of a map shared by the
 * whole tree, and loadChilds later turns those elements into real children through the config's
 * type factory. Adds, moves, deletes, clones and data saves go to the owning TariffTree by id and
 * are then mirrored in the local child list and view node. Node data is one string of key&value
 * pairs joined by %, which the hash helpers parse, rebuild and copy to and from XML attributes.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.tariff.directory.DirectoriesManager;
import seltevo.billing.module.tariff.directory.Directory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Subclasses must supply getEditorPanel. loadData, serializeData, serializeToXML, loadFromXML and
 * getUtilsPanel are empty or default hooks here that subclasses may override.
 */
public abstract class DefaultTariffTreeNode implements TariffTreeNode
{
   /**
    * Static, so every node shares the same two icons, loaded once when the class initialises.
    */
   private static Icon okIcon = ClientUtils.getIcon("ok");
   private static Icon cancelIcon = ClientUtils.getIcon("cancel");
   
   /**
    * Stored even before the menu exists, because initRightClickMenu reapplies it through
    * setEditable once the items are created.
    */
   private boolean editable  = false;
   private int id = 0;
   /**
    * Id of the tree this node belongs to. It is passed to every TariffTree call and handed down to
    * each child in createChild.
    */
   private int mtree_id = 0;
   private String type;
   protected ModuleTariffConfig mtc;
   protected TariffTree tree;
   private TariffTreeNode parent;
   /**
    * Its user object is this node, so the JTree renders and edits this object.
    */
   private DefaultMutableTreeNode viewableNode;
   private DirectoriesManager dirManager;
   /**
    * Starts empty, so getDataInHash yields an empty map until setData or setDataInHash runs.
    */
   private String data = "";
   /**
    * Kept in the same order as viewableNode's real children; exchangeByNode depends on the indexes
    * matching.
    */
   private List<TariffTreeNode> childs = new ArrayList<TariffTreeNode>();
   private JMenuItem delMenuItem;
   private JMenu addSubmenu;
   private JMenuItem editorMenuItem;
   private JMenuItem moveUpMenuItem;
   private JMenuItem moveDownMenuItem;
   private JMenuItem moveOnPosMenuItem;
   private JMenuItem cutMenuItem;
   private JMenuItem copyMenuItem;
   private JMenuItem pasteMenuItem;
   private JPanel nodeEditor;
   private JPanel utilsPanel;
   private JPopupMenu rcMenu;
   /**
    * Map from parent id to pending child elements, shared by all nodes built in one load. Each
    * node removes its own entry in init.
    */
   private Map<Integer, List<Element>> nodesForLoad;
   private List<Element> childsForLoad;
      
   /**
    * Guards loadChilds so the pending elements are turned into children only once.
    */
   private boolean _wasLoad = false;
   private boolean _wasFind = false;
   
   /**
    * Must run before any other method, since it creates viewableNode and claims the pending
    * children.
    */
   public void init(int id, int mtree, String type, TariffTree tree,  ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray)
   {
      this.id = id;
      this.mtree_id = mtree;
      this.type  = type;
      this.tree = tree;
      this.mtc = config;
      this.parent = parent;
      this.nodesForLoad = childsArray;
      viewableNode = new DefaultMutableTreeNode(this);
      if(nodesForLoad != null)
         childsForLoad = nodesForLoad.remove(new Integer(id));
      if (childsForLoad != null)
         viewableNode.add(new DefaultMutableTreeNode(""));
      // Runs from init, and createChild calls init before setData, so getUtilsPanel sees empty
      // data at this point.
      utilsPanel = getUtilsPanel();
   }

   /**
    * Built on the first edit start. getEditorPanel is called once and that panel is reused for
    * every later edit.
    */
   private void initNodeEditor()
   {
      nodeEditor = new JPanel();
      JPanel childEdit = getEditorPanel();
      nodeEditor.add(childEdit);
      JButton okBut = new JButton();
      okBut.setMargin(new Insets(2,2,2,2));
      okBut.setIcon(okIcon);
      okBut.setToolTipText("Сохранить");
      JButton cancelBut = new JButton();
      cancelBut.setIcon(cancelIcon);
      cancelBut.setMargin(new Insets(2,2,2,2));
      cancelBut.setToolTipText("Отменить");
      nodeEditor.add(okBut);
      nodeEditor.add(cancelBut);
      
      // OK serializes and saves through editOk. Cancel only stops editing, so the data string
      // stays as it was, and the next loadData refills the panel from it.
      okBut.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            editOk();
         }
      });
      cancelBut.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            tree.getViewableTree().stopEditing();
         }
      });
   }
   
   /**
    * Built by getRightClickMenu on first request. The order of adds here sets the on-screen order
    * of sections.
    */
   private void initRightClickMenu()
   {
      rcMenu = new JPopupMenu();
      addSubmenu = createAddSubmenu();
      if (addSubmenu != null)
      {
         rcMenu.add(addSubmenu);
         rcMenu.addSeparator();
      }
      createEditMenuItem();
      rcMenu.add(editorMenuItem);
      rcMenu.addSeparator();
      createMoveUpMenuItem();
      rcMenu.add(moveUpMenuItem);
      createMoveDownMenuItem();
      rcMenu.add(moveDownMenuItem);
      createMoveOnPosMenuItem();
      rcMenu.add(moveOnPosMenuItem);
      rcMenu.addSeparator();
      createDelCopyCutPasteMenuItems();
      rcMenu.add(delMenuItem);
      rcMenu.addSeparator();
      rcMenu.add(cutMenuItem);
      rcMenu.add(copyMenuItem);
      rcMenu.add(pasteMenuItem);
      createAdditionalMenus();
      // Reapplies the stored flag, because createChild may have called setEditable before these
      // items existed.
      setEditable(editable);
   }
   
   private void createMoveUpMenuItem()
   {
      moveUpMenuItem = new JMenuItem("Двинуть вверх");
      moveUpMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            moveUp();
         }
      });
   }
   
   private void createMoveDownMenuItem()
   {
      moveDownMenuItem = new JMenuItem("Двинуть вниз");
      moveDownMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            moveDown();
         }
      });
   }
   
   private void createMoveOnPosMenuItem()
   {
      moveOnPosMenuItem = new JMenuItem("Двинуть на позицию");
      moveOnPosMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            moveOnPos();
         }
      });      
   }
   
   private void createEditMenuItem()
   {
      editorMenuItem = new JMenuItem("Редактировать");
      editorMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            actionStartEdit();
         }
      });
   }

   private void createDelCopyCutPasteMenuItems()
   {
      delMenuItem = new JMenuItem("Удалить");
      delMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The node is removed only after the user confirms.
            if(JOptionPane.showConfirmDialog(tree.getViewable(), "Удалить узел?", "Удаление", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) 
               removeNode();
         }
      });
      
      cutMenuItem = new JMenuItem("Вырезать");
      cutMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            cutAction();
         }
      });
      copyMenuItem = new JMenuItem("Копировать");
      copyMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            copyAction();
         }
      });
      pasteMenuItem = new JMenuItem("Вставить");
      pasteMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            pasteAction();
         }
      });
   }
   
   /**
    * Adds one item per child type the config allows under this node's type, carrying the type key
    * as the action command. Returns null when no child types are allowed, so the menu gets no Add
    * section.
    */
   private JMenu createAddSubmenu()
   {
      addSubmenu = new JMenu("Добавить");
      Map<String, String> avaliableChilds = mtc.getType_TitleChilds(type);
      Iterator<Map.Entry<String,String>> iter = avaliableChilds.entrySet().iterator();
      if (iter.hasNext())
      {
         while(iter.hasNext())
         {
            Map.Entry<String, String> me = iter.next();
            // This local type shadows the field; it holds the child type from the map key.
            String type = me.getKey();
            String title = me.getValue();
            JMenuItem item = new JMenuItem(title);
            addSubmenu.add(item);
            item.setActionCommand(type);
            item.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  actionAddChild(e);
               }
            });
         }
      }
      else
         addSubmenu = null;
      return addSubmenu;       
   }
   
   /**
    * Appends config-defined items for this type. On each click the item is given this node, its
    * dialog is shown, and the tree is refreshed after setVisible returns.
    */
   private void createAdditionalMenus()
   {
      TariffNodeMenuItem[] items = mtc.getMenuItems(type);
      if (items != null)
      {
         rcMenu.addSeparator();
         for (int i = 0; i< items.length; i++)
         {
            final TariffNodeMenuItem item = items[i]; 
            JMenuItem menuItem = new JMenuItem(item.getTitle());
            menuItem.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  item.init(DefaultTariffTreeNode.this);
                  JDialog dialog = item.getDialog();
                  dialog.setVisible(true);
                  tree.updateTree();
               }
            });
            rcMenu.add(menuItem);   
         }
      }
   }

   /**
    * The tree creates the node first and returns its id. The local child is then built with empty
    * data and editable set to true.
    */
   private void actionAddChild(ActionEvent e)
   {
      String addType = e.getActionCommand();
      int id = tree.createNode(mtree_id, addType, getID());
      TariffTreeNode child = createChild(id, addType, "", true);
      addChild(child);
      tree.updateTree();
   }
   
   /**
    * loadData fills the editor from the current data before the JTree starts editing at the
    * selected path.
    */
   protected void actionStartEdit()
   {
      if(nodeEditor == null)
         initNodeEditor();
      loadData();
      tree.getViewableTree().startEditingAtPath(tree.getViewableTree().getSelectionPath());
   }
   
   protected int getID()
   {
      return id;
   }

   public String getType()
   {
      return type;
   }

   /**
    * Each pending element supplies the attributes id, type, data and editable. editable is true
    * only for the exact string "true", and an id that Integer.parseInt cannot read throws
    * NumberFormatException. Children the factory cannot build (null) are skipped.
    */
   public void loadChilds()
   {
      if (!_wasLoad)
      {
         _wasLoad = true;
         List<TariffTreeNode> childsToAdd = new ArrayList<TariffTreeNode>();
         if (childsForLoad != null)
         {
            int size = childsForLoad.size();

            Element el = null;
            String type = null;
            String data = null;
            int id = 0;
            boolean editable = false;
            TariffTreeNode newChild = null;

            for (int i = 0; i < size; i++)
            {
               el = childsForLoad.get(i);
               id = Integer.parseInt(el.getAttribute("id"));
               type = el.getAttribute("type");
               data = el.getAttribute("data");
               editable = el.getAttribute("editable").equals("true") ? true : false;
               newChild = createChild(id, type, data, editable);
               if (newChild != null)
                  childsToAdd.add(newChild);
            }
         }
         TariffTreeNode ttn = null;
         int size = childsToAdd.size(); 
         if (size > 0)
         {
            // The base compareTo returns 0 for every pair, and Collections.sort is stable, so
            // order changes only when a subclass overrides compareTo.
            if (mtc.childsSortNeed(this.type))
            {
               Collections.sort(childsToAdd);
            }
            for (int i = 0; i < size; i++)
            {
               ttn = childsToAdd.get(i);
               addChild(ttn);
            }
         }
         // Children have already claimed their own entries in their init calls, so the shared
         // references can be dropped here.
         nodesForLoad = null;
         childsForLoad = null;
         // The placeholder was added first, so it sits at index 0. For example, a placeholder plus
         // 3 children gives 4 view nodes against 3 in childs, so index 0 is removed. With no
         // pending children there is no placeholder and the counts match.
         if (viewableNode.getChildCount() > childs.size())
            viewableNode.remove(0);
      }
   }
   
   public void loadAllDescendant()
   {
      loadAllDescendant(this);
   }
   
   /**
    * Loads depth-first, so the whole subtree below context becomes real nodes.
    */
   private void loadAllDescendant(TariffTreeNode context)
   {
      context.loadChilds();
      List<TariffTreeNode> childs = context.getChilds();
      for(TariffTreeNode node : childs)
         loadAllDescendant(node);
   }
   
   /**
    * Treats every pair of nodes as equal; see the sort in loadChilds.
    */
   public int compareTo(Object o)
   {
      return 0;
   }

   private TariffTreeNode createChild(int id, String type, String data, boolean editable)
   {
      return createChild(id, type, data, editable, this);
   }

   /**
    * mtc.createNodeByType returns null for types it cannot build, and the caller has to handle
    * that. dirManager is set before init, and data after init and setEditable.
    */
   private TariffTreeNode createChild(int id, String type, String data, boolean editable, TariffTreeNode parent)
   {
      TariffTreeNode newChild = mtc.createNodeByType(type);
      if (newChild != null)
      {
         newChild.setDirManager(dirManager);
         newChild.init(id, mtree_id, type, tree,  mtc, parent, nodesForLoad);
         newChild.setEditable(editable);
         newChild.setData(data);
      }
      return newChild;
   }

   /**
    * Appends to both the model list and the view, which keeps the two in the same order.
    */
   public void addChild(TariffTreeNode newChild)
   {
      childs.add(newChild);
      viewableNode.add(newChild.getViewableTreeNode());
   }

   /**
    * Swaps with the previous sibling; at position 0 it does nothing.
    */
   private void moveUp()
   {
      List<TariffTreeNode> brothers = parent.getChilds();
      int thisPos = getNodePos(this);
      if (thisPos > 0)
      {
         exchangeByNode(brothers.get(thisPos - 1));
      }
   }

   /**
    * Swaps with the next sibling. It does nothing for the last node or when the node is not found
    * (-1).
    */
   private void moveDown()
   {
      List<TariffTreeNode> brothers = parent.getChilds();
      int size = brothers.size();
      int thisPos = getNodePos(this);
      if (thisPos >= 0 && thisPos < size-1)
      {
         exchangeByNode(brothers.get(thisPos + 1));
      }
   }
   
   /**
    * The user enters a 1-based position, and text Utils.parseInt cannot read becomes 0 and is
    * rejected. Example: 5 siblings, current index 1, input 4 gives needPos 3, so moveDown runs
    * twice and each step saves a swap. Cancelling the dialog returns null and nothing happens.
    */
   private void moveOnPos()
   {
      String newPos = null;
      List<TariffTreeNode> brothers = parent.getChilds();
      int size = brothers.size();
      if((newPos = JOptionPane.showInputDialog(tree.getViewable(), "Укажите новую позицию узла","Перемещение узла",JOptionPane.WARNING_MESSAGE)) != null)
      { 
         int pos = Utils.parseInt(newPos,0);
         if (pos > 0  && pos <= size)
         {
            int currentPos = getNodePos(this);
            int needPos = pos-1;
            if (needPos > currentPos)
            {
               for (int i =0; i< (needPos-currentPos); i++)
               {
                  moveDown();
               }
            }
            else
            {
               for (int i =0; i< (currentPos-needPos); i++)
               {
                  moveUp();
               }               
            }
         }
         else
            JOptionPane.showMessageDialog(tree.getViewable(), "Указанная позиция недопустима!", "Ошибка", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Searches the parent's children, not this node's, by identity. Returns -1 when the node is not
    * there.
    */
   private int getNodePos(TariffTreeNode node)
   {
      int pos = -1;
      List<TariffTreeNode> brothers = parent.getChilds();
      int size = brothers.size();
      for (int i = 0; i < size; i++)
      {
         if (brothers.get(i) == node)
         {
            pos = i;
            break;
         }
      }
      return pos;
   }
   
   /**
    * Swaps two adjacent siblings. In the view, the earlier node is removed and reinserted at the
    * later index. For example, with this at 2 and node at 3, removing 2 shifts node to 2, and
    * inserting this at 3 completes the swap. The model list is then swapped, and both 0-based
    * positions are saved by id.
    */
   private void exchangeByNode(TariffTreeNode node)
   {
      int code1 = this.id;
      int code2 = node.getId();
      DefaultMutableTreeNode viewParent = (DefaultMutableTreeNode)parent.getViewableTreeNode();
      int thisPos = getNodePos(this);
      int opponentPos = getNodePos(node);
      if (opponentPos > thisPos)
      {
         viewParent.remove(thisPos);
         viewParent.insert(getViewableTreeNode(),opponentPos);
      }
      else
      {
         viewParent.remove(opponentPos);
         viewParent.insert(node.getViewableTreeNode(),thisPos);
      }
      List<TariffTreeNode> brothers = parent.getChilds();
      brothers.set(thisPos, node);
      brothers.set(opponentPos, this);
      tree.setNodePos(code1, opponentPos);
      tree.setNodePos(code2, thisPos);
      tree.updateTree();
   }
   
   /**
    * The clipboard operations below are handled by the tree and keyed by this tree's id.
    */
   private void copyAction()
   {
      tree.copyNode(mtree_id, this);
   }

   private void cutAction()
   {
      tree.cutNode(mtree_id, this);
   }

   private void pasteAction()
   {
      tree.pasteNode(mtree_id, this);
   }

   public MutableTreeNode getViewableTreeNode()
   {
      return viewableNode;
   }

   public TariffTreeNode getParent()
   {
      return parent;
   }
   
   /**
    * Returns the live list; moveUp, exchangeByNode and removeNode change a parent's list through
    * it.
    */
   public List<TariffTreeNode> getChilds()
   {
      return childs;
   }
   
   /**
    * Deletes the node in the tree by id first, then removes it from the parent's model list and
    * from the view.
    */
   public void removeNode()
   {
      tree.deleteNode(id);
      parent.getChilds().remove(this);
      viewableNode.removeFromParent();
      tree.updateTree();
   }

   public void setData(String data)
   {
      this.data = data;
   }
   
   protected String getData()
   {
      return data;
   }

   /**
    * Example: "a&1%b&2" gives {a=1, b=2}. Pieces without exactly two &-separated tokens, such as
    * "c&" or "x&y&z", are dropped, and empty data gives an empty map.
    */
   protected Map<String, String> getDataInHash()
   {
      Map<String, String> result = new HashMap<String, String>();
      StringTokenizer pairsSt = new StringTokenizer(data, "%");
      while(pairsSt.hasMoreTokens())
      {
         String pair = pairsSt.nextToken();
         StringTokenizer key_value = new StringTokenizer(pair, "&");
         if (key_value.countTokens() == 2)
         {
            String key = key_value.nextToken();
            String value = key_value.nextToken();
            result.put(key,value);
         }
      }
      return result;
   }
   
   /**
    * Rebuilds the string in the map's iteration order, putting % only between pairs. It only sets
    * the field; saveData must run to store it.
    */
   protected void setDataInHash(Map<String, ?> data)
   {
      StringBuilder sb = new StringBuilder();
      for (String key : data.keySet())
      {
         if (sb.length() != 0)
            sb.append("%");
         sb.append(key);
         sb.append("&");
         sb.append(data.get(key));
      }
      this.data = sb.toString();
   }
   
   /**
    * Stores the current data string for this node id, then refreshes the view.
    */
   protected void saveData()
   {
      tree.updateNode(id, data);
      tree.updateTree();
   }

   /**
    * Menu items change only once the menu exists. Copy is not touched here, and
    * updateCutCopyPasteItems resets cut and paste each time the menu is shown.
    */
   public void setEditable(boolean value)
   {
      this.editable = value;
      if (rcMenu != null)
      {
         delMenuItem.setEnabled(value);
         editorMenuItem.setEnabled(value);
         moveUpMenuItem.setEnabled(value);
         moveDownMenuItem.setEnabled(value);
         moveOnPosMenuItem.setEnabled(value);
         cutMenuItem.setEnabled(value);
         pasteMenuItem.setEnabled(value);
      }
   }
   
   /**
    * Copy and cut need both a parent and editable. Paste depends only on whether the tree accepts
    * the clipboard content here.
    */
   private void updateCutCopyPasteItems()
   {
      boolean copy_cut = (parent != null && editable);
      copyMenuItem.setEnabled(copy_cut);
      cutMenuItem.setEnabled(copy_cut);
      pasteMenuItem.setEnabled(tree.canPaste(mtree_id, this));
   }
   
   public boolean getEditable()
   {
      return editable;
   }

   public void setDirManager(DirectoriesManager value)
   {
      this.dirManager = value;
   }
   
   protected DirectoriesManager getDirManager()
   {
      return dirManager;
   }
   
   /**
    * Changes only the parent reference and the view placement; the childs lists of the old and new
    * parent are not updated here.
    */
   public void changeParent(TariffTreeNode parent)
   {
      this.parent = parent;
      viewableNode.removeFromParent();
      ((DefaultMutableTreeNode)parent.getViewableTreeNode()).add(viewableNode);
   }   

   /**
    * The menu is built once, but the clipboard items are updated on every request.
    */
   public JPopupMenu getRightClickMenu()
   {
      if(rcMenu == null)
      {
         initRightClickMenu();
      }
      updateCutCopyPasteItems();
      return rcMenu;
   }

   public Component getUtils()
   {
      return utilsPanel;
   }
   
   /**
    * Refreshes the editor fields from data through loadData before returning the panel built in
    * initNodeEditor.
    */
   public Component getEditor()
   {
      loadData();
      return nodeEditor;
   }   

   public int getId()
   {
      return id;
   }

   public int getMTreeId()
   {
      return mtree_id;
   }
   
   public ModuleTariffConfig getModuleTreeConfig()
   {
      return mtc;
   }
   
   public void setFind(boolean value)
   {
      _wasFind = value;
   }
   
   public boolean wasFind()
   {
      return _wasFind;
   }
   
   protected JPanel getUtilsPanel()
   {
      return new JPanel();
   }
   
   protected abstract  JPanel getEditorPanel();
   
   protected void loadData()
   {
   }
   
   protected void serializeData()
   {
   }

   public void serializeToXML(Element el)
   {
      
   }
   
   public void loadFromXML(Element el)
   {
      
   }
   
   /**
    * Writes each key/value pair of the data string as an attribute of el.
    */
   protected void serializeHashToXML(Element el)
   {
      for(Map.Entry<String, String> me : getDataInHash().entrySet())
         el.setAttribute(me.getKey(), me.getValue());
   }
   
   /**
    * Copies every attribute of el into data, then saves it right away through saveData, which also
    * refreshes the tree.
    */
   protected void loadHashFromXML(Element el)
   {
      Map<String, String> data = new HashMap<String, String>(); 
      NamedNodeMap nnm = el.getAttributes();
      int size = nnm.getLength();
      for (int i = 0; i<size; i++)
      {
         Node node = nnm.item(i);
         data.put(node.getNodeName(), node.getNodeValue());
      }
      setDataInHash(data);
      saveData();
   }
   
   /**
    * Loads pending children first, so nodes that were never expanded still export. Each child gets
    * an element named by its type and writes its own content into it.
    */
   public void serializeChildsToXML(Element el)
   {
      loadChilds();
      TariffTreeNode node = null;
      Element nodeEl = null;
      int size = childs.size();
      for (int i=0; i<size; i++)
      {
         node = childs.get(i);
         nodeEl = el.getOwnerDocument().createElement(node.getType());
         node.serializeToXML(nodeEl);
         el.appendChild(nodeEl);         
      }
   }
   
   /**
    * Only element nodes count, and the element name is the child type. The node is created in the
    * tree before the factory call and deleted again when the factory returns null, so unknown
    * types leave nothing behind.
    */
   public void loadChildsFromXML(Element el)
   {
      Node node = null;
      Element childEl = null;
      String type = null;
      int childId = 0;
      TariffTreeNode childNode = null;
      NodeList childsNodes = el.getChildNodes();
      int size = childsNodes.getLength();
      for (int i = 0; i< size; i++)
      {
         node = childsNodes.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE)
         {
            childEl = (Element)node;
            type = childEl.getNodeName();
            childId = tree.createNode(mtree_id, type, getID());
            childNode = createChild(childId, type, "", true);
            if (childNode == null)
            {
               tree.deleteNode(childId);
               continue;
            }
            childNode.loadFromXML(childEl);
            addChild(childNode);
         }
      }
   }

   /**
    * Creates the copy under newParent in the tree; an id of 0 or less counts as failure and gives
    * null. Each existing child clones itself into the result, the data is saved for the new id,
    * and the copy is added to newParent last.
    */
   public TariffTreeNode clone(TariffTreeNode newParent)
   {
      TariffTreeNode result = null;
      int cloneID = tree.createNode(mtree_id, type, newParent.getId());
      if (cloneID > 0)
      {
         result = createChild(cloneID, type, data, true, newParent);
         for (TariffTreeNode child : childs)
            child.clone(result);
         tree.updateNode(cloneID, data);
         newParent.addChild(result);
         return result;
      }
      return result;
   }
   
   /**
    * Codes 0 to 3 give size units and 4 to 6 give time units; any other code gives "".
    */
   protected String getUnitName(int type)
   {
      String result = "";
      switch (type)
      {
         case 0 : result = "байт";
         break;
         case 1 : result = "KB";
         break;
         case 2 : result = "MB";
         break;
         case 3 : result = "GB";
         break;
         case 4 : result = "секунд";
         break;
         case 5 : result = "минут";
         break;
         case 6 : result = "часов";
         break;
      }
      return result;
   }
   
   /**
    * Selects the first item whose code equals id, skipping null items. With no match the selection
    * is left unchanged.
    */
   protected void setDirectoryItemSelection(JComboBox combo, int id)
   {
      for (int i = 0; i < combo.getItemCount(); i++)
      {
         DirectoryItem di = (DirectoryItem)combo.getItemAt(i);
         if (di != null && di.getCode() == id)
         {
            combo.setSelectedIndex(i);
            break;
         }
      }
   }
   
   /**
    * Returns -1 when nothing is selected.
    */
   protected int getIdFromDirectoryCombo(JComboBox combo)
   {
      int result = -1;
      DirectoryItem di = (DirectoryItem)combo.getSelectedItem();
      if (di != null)
         result = di.getCode();
      return result;
   }
   
   /**
    * The + button and Enter in the text field share one listener. A non-blank title is added only
    * when directory.getCode finds no code above 0 for it. The combo is then rebuilt, with a code-0
    * entry at index 0 when addNo is set, and the first directory item is selected.
    */
   protected JPanel getDirectoryAddPanel (final Directory directory, final BGComboBox combo, final boolean addNo)
   {
      JPanel result = new JPanel(new GridBagLayout());
      final BGTextField titleField = new BGTextField();
      titleField.setMinimumSize(new Dimension(200,24));
      titleField.setPreferredSize(new Dimension(200,24));
      JButton addButton = new JButton("+");
      addButton.setMargin(new Insets(2,2,2,2));
      addButton.setFont(new Font("Arial",Font.BOLD,12));
      result.add(titleField, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0),0,0));
      result.add(addButton, new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(0,5,0,0),0,0));
      ActionListener al = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            String title = titleField.getText();
            if (Utils.notBlankString(title) && directory.getCode(title) <= 0)
            {
               directory.addValue(title);
               combo.removeAllItems();
               buildDirectoryCombo(directory, combo);
               if (addNo)
               {
                  DirectoryItem di = new DirectoryItem();
                  di.setCode(0);
                  di.setTitle("-- нет --");
                  combo.insertItemAt(di, 0);
                  combo.setSelectedIndex(1);
               }
               else
                  combo.setSelectedIndex(0);
               titleField.setText("");
               combo.updateUI();
            }
         }
      };
      addButton.addActionListener(al);
      titleField.addActionListener(al);
      return result;
   }
   
   /**
    * Appends every directory item in directory order without clearing the combo, so callers clear
    * it first, as the add panel does.
    */
   protected void buildDirectoryCombo(Directory dir, BGComboBox combo)
   {
      for (DirectoryItem di : dir.getItems())
      {
         combo.addItem(di);
      }
   }   
   
   /**
    * serializeData must run first to copy editor values into data before saveData stores it;
    * editing then stops and the tree is refreshed.
    */
   protected void editOk()
   {
      serializeData();
      saveData();
      tree.getViewableTree().stopEditing();
      tree.updateTree();
   }
}
