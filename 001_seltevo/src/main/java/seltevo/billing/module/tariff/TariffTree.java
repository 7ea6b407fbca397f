/*
 * Builds a Swing panel that shows one tariff tree as a set of per-module subtrees, fetched from
 * the server through the active database's TransferData transport, with a search tab and a tab for
 * creating, deleting and extending module subtrees. The constructor only lays out the top tabs;
 * init must run next, because it sets the tree id, obtains the transport and builds the JTree, and
 * every server call goes through TD. loadModules clears the root and re-adds a TariffTreeNode root
 * for each module that has both a ModuleTariffConfig and a subtree on the server. The public node
 * methods send ModifTariffNode commands, and a single cut/copy buffer holds one node together with
 * the id of the module subtree it came from.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.module.tariff.directory.DirectoriesManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class TariffTree {

    public static final int TARIFF_MODE = 1;
    public static final int CONTRACT_MODE = 2;
    /**
     * Id of the tariff tree this panel shows; it is -1 until init sets it, and it is sent as
     * "tree" or "tree_id" in the tree-level requests.
     */
    private int _id = -1;
    private ClientSetup _setup = ClientSetup.getInstance();
    /**
     * Transport taken from the active DBInfo in init; it stays null when no database is active,
     * and every request method posts through it.
     */
    private TransferData TD;
    private JScrollPane treeScroll;
    private JTree _viewableTree;
    /**
     * Root of the JTree; its user object is a JLabel with the tree's ref rather than a
     * TariffTreeNode, and its children are the module root nodes added by loadModules.
     */
    private DefaultMutableTreeNode _viewableRootNode;
    private JPanel _viewablePanel = new JPanel(new GridBagLayout());
    /**
     * Node where the next search step starts: the Find button resets it to the root,
     * nextFindContextNode advances it in pre-order, and it becomes null once the whole tree has
     * been walked, after which Find next does nothing until Find is pressed again.
     */
    private DefaultMutableTreeNode _findContext;
    /**
     * Lower-cased search string, compared against lower-cased node labels.
     */
    private String _findText;
    // управление поддеревьями
    private BGComboBox module_CB = new BGComboBox();
    /**
     * Lists the other trees that already have a subtree for the selected module; moduleChanged
     * refills it and removes the current tree, and its selection is the parent used by the extend
     * button.
     */
    private BGComboBox parentTree_CB = new BGComboBox();
    // буфер
    private static final int CUT_MODE = 1;
    private static final int COPY_MODE = 2;
    /**
     * Decides whether pasteNode moves the buffered node (cut) or clones it (copy).
     */
    private int _bufferMode = CUT_MODE;
    /**
     * Module subtree id the buffered node came from; a paste is accepted only into the same
     * subtree, and -1 means nothing has been buffered yet.
     */
    private int _bufferMtree = -1;

    /**
     * Buffered node; it is kept after a paste, so the same node can be pasted more than once.
     */
    private TariffTreeNode _bufferValue;

    /**
     * Lays out only the top tabs; the tree, its scroll pane and the combo contents are created
     * later by init.
     */
    public TariffTree() {
        initTopPanel();
    }

    /**
     * Order matters: TD must be set before getTreeInfo sends anything, the JTree must exist before
     * initViewPanel wraps it, and loadModules (called from initTreeAndListeners) fills the new
     * root. Because initViewPanel removes the previous scroll pane, init can be called again to
     * show another tree.
     */
    public void init(Component parent, int id) {
        _id = id;
        // получаем транспорт
        DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
        TD = (dbInfo != null) ? dbInfo.getTransferData() : null;
        // подготовим данные дерева
        Element info = getTreeInfo(id);
        // The root label is the tree's ref, followed by the parent tree's ref in brackets when a
        // parent is set; for example ref "A" with parent ref "B" gives "A[B]". A missing info
        // element or a parent of 0 leaves the plain ref.
        String ref = (info != null) ? info.getAttribute("ref") : "";
        int parent_tree = (info != null) ? Utils.parseInt(info.getAttribute("parent"), 0) : 0;
        if (parent_tree > 0) {
            Element parent_info = getTreeInfo(parent_tree);
            if (parent_info != null) {
                String parent_ref = parent_info.getAttribute("ref");
                ref = ref + "[" + parent_ref + "]";
            }
        }
        _viewableRootNode = new DefaultMutableTreeNode(new JLabel(ref));
        _viewableTree = new JTree(_viewableRootNode);
        initViewPanel();
        initTreeAndListeners();
        initManagerCombos();
        // Repaints the caller's component so that the newly built panel is shown.
        parent.repaint();
    }

    /**
     * Installs the renderer and editor and makes the tree editable, loads the module subtrees, and
     * then wires the mouse, expansion and key listeners.
     */
    private void initTreeAndListeners() throws HeadlessException {
        TariffTreeRenderer render = new TariffTreeRenderer();
        _viewableTree.setCellRenderer(render);
        _viewableTree.setCellEditor(new TariffTreeEditor());
        _viewableTree.setEditable(true);
        // load
        loadModules();
        // слушатель мыши
        _viewableTree.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // A right click first selects the row under the cursor so the popup belongs to
                // that node; on empty space the path is null, the selection is cleared and no menu
                // is shown.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    _viewableTree.setSelectionPath(_viewableTree.getPathForLocation(e.getX(), e.getY()));
                    showRightClickMenu(e.getX(), e.getY());
                } else if (e.getClickCount() == 2) {
                    // A double click goes to enterEdit, which opens the editor only for editable
                    // leaf parameter nodes.
                    enterEdit(e);
                }
            }

            public void mouseClicked(MouseEvent e) {
                // Any click made while no cell is being edited refreshes the tree, so the renderer
                // picks up changed node state.
                if (!_viewableTree.isEditing()) {
                    updateTree();
                }
            }
        });
        _viewableTree.addTreeExpansionListener(new TreeExpansionListener() {

            public void treeCollapsed(TreeExpansionEvent e) {
            }

            // Children are loaded lazily: expanding a node asks its TariffTreeNode to load them.
            public void treeExpanded(TreeExpansionEvent e) {
                DefaultMutableTreeNode expandedNode = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
                if (expandedNode.getUserObject() instanceof TariffTreeNode) {
                    ((TariffTreeNode)expandedNode.getUserObject()).loadChilds();
                }
            }

        });
        _viewableTree.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent e) {
                if (((e.getModifiersEx()) & KeyEvent.CTRL_DOWN_MASK) > 0) {
                    if (e.getKeyCode() == KeyEvent.VK_I) {
                        TariffTreeNode node = getSelectedNode();
                        if (node == null) {
                            return;
                        }
                        String message = "tree => "+_id+"; mtree => "+node.getMTreeId()+"; node => "+node.getId();
                        JOptionPane.showMessageDialog(_viewableTree, message);
                    }
                }
            }
        });
    }

    /**
     * Puts the tree's scroll pane in row 1 of the panel, below the tabs in row 0, with both
     * weights set to 1 so the tree takes all the remaining space.
     */
    private void initViewPanel() {
        // убираем старую
        if (treeScroll != null) {
            _viewablePanel.remove(treeScroll);
        }
        // формируем новую
        treeScroll = new JScrollPane(_viewableTree);
        _viewablePanel.add(treeScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        _viewableTree.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    private void initTopPanel() {
        JTabbedPane topPanel = new JTabbedPane();
        // The tab pane has a vertical weight of 0, so it keeps its preferred height while the tree
        // below it grows.
        _viewablePanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        initFindPanel(topPanel);
        initSubtreeManagerPanel(topPanel);
    }

    private void initFindPanel(JTabbedPane topPanel) {
        // элементы
        JTextField findText = new JTextField();
        findText.setPreferredSize(new Dimension(100, 24));
        findText.setMinimumSize(new Dimension(100, 24));
        JButton findButton = new JButton("Найти");
        findButton.setMargin(new Insets(2, 2, 2, 2));
        JButton findNext = new JButton("Найти следующее");
        findNext.setMargin(new Insets(2, 2, 2, 2));
        // вью
        JPanel findPanel = new JPanel();
        topPanel.add(findPanel, "Поиск");
        findPanel.setLayout(new GridBagLayout());
        findPanel.add(findText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        findPanel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        findPanel.add(findNext, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // слушатели
        ActionListener findF = new ActionListener() {

            // Find starts a new search: it moves the context back to the root, clears all marks
            // and collapses all nodes, then looks for the first match from the top. The button and
            // Enter in the text field both trigger it.
            public void actionPerformed(ActionEvent e) {
                _findContext = _viewableRootNode;
                resetFind(_viewableRootNode);
                _findText = findText.getText().toLowerCase();
                findText();
                updateTree();
            }
        };
        findButton.addActionListener(findF);
        findText.addActionListener(findF);
        findNext.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Find next continues from the node after the last match, using the text captured
                // by the last Find; text typed into the field afterwards is ignored until Find is
                // pressed.
                findText();
                updateTree();
            }
        });
    }

    /**
     * Create sends parent tree "0", meaning a fresh subtree; Extend sends the id selected in
     * parentTree_CB; choosing another module reloads the list of possible parent trees.
     */
    private void initSubtreeManagerPanel(JTabbedPane topPanel) {
        JPanel subtreePanel = new JPanel(new GridBagLayout());
        topPanel.add(subtreePanel, "Управление поддеревьями");
        // компоненты
        JButton createButton = new JButton();
        JButton deleteButton = new JButton();
        JButton extendButton = new JButton();
        // layout
        subtreePanel.add(module_CB, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        subtreePanel.add(createButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        subtreePanel.add(deleteButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        subtreePanel.add(parentTree_CB, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        subtreePanel.add(extendButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        // свойства
        deleteButton.setToolTipText("Удалить поддерево");
        deleteButton.setIcon(ClientUtils.getIcon("cancel"));
        deleteButton.setMargin(new Insets(2, 2, 2, 2));
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                deleteSubTree();
            }
        });
        createButton.setToolTipText("Создать поддерево");
        createButton.setIcon(ClientUtils.getIcon("new"));
        createButton.setMargin(new Insets(2, 2, 2, 2));
        createButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                createSubTree("0");
            }
        });
        extendButton.setToolTipText("Расширить поддерево");
        extendButton.setIcon(ClientUtils.getIcon("override"));
        extendButton.setMargin(new Insets(2, 2, 2, 2));
        extendButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String parentTree = ClientUtils.getIDFromComboBox(parentTree_CB);

                // A null id means no parent tree is selected, so nothing is sent.
                if (parentTree == null) {
                    JOptionPane.showMessageDialog(_viewablePanel, "Выберите тариф-предок!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                createSubTree(parentTree);
            }
        });
        module_CB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moduleChanged();
            }
        });
    }

    /**
     * Fills the module combo from TariffModulesList, then calls moduleChanged directly so the
     * parent-tree combo matches the first selection; if the status check fails, the module combo
     * is left unchanged.
     */
    private void initManagerCombos() {
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("TariffModulesList");
        Document doc = sendRequestAndGetDoc(req);
        if (ClientUtils.checkStatus(_viewablePanel, doc)) {
            ClientUtils.buildComboBox(module_CB, XMLUtils.getElement(doc, "list"), "");
        }
        moduleChanged();
    }

    /**
     * Confirmation is asked before the module selection is checked, and the modules are reloaded
     * after the request whatever status the server returns.
     */
    private void deleteSubTree() {
        if (JOptionPane.showConfirmDialog(_viewablePanel, "Удалить поддерево для выбранного модуля?",
                "Удаление поддерева", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        String moduleId = ClientUtils.getIDFromComboBox(module_CB);
        if (Utils.isBlankString(moduleId)) {
            JOptionPane.showMessageDialog(_viewablePanel, "Не выбран модуль!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("DeleteMtree");
        req.setAttribute("tree", _id);
        req.setModuleID(moduleId);
        ClientUtils.checkStatus(_viewablePanel, sendRequestAndGetDoc(req));
        loadModules();
    }

    /**
     * "0" means creating a new subtree, and any other value is the id of a tree whose subtree for
     * the same module is extended; each case has its own confirmation. The view is reloaded only
     * when the status check passes.
     */
    private void createSubTree(String parentTree) {
        if (parentTree.equals("0") && JOptionPane.showConfirmDialog(_viewablePanel, "Создать новое поддерево для выбранного модуля?",
                "Создание поддерева", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        if (!parentTree.equals("0") && JOptionPane.showConfirmDialog(_viewablePanel, "Расширить новое поддерево для выбранного модуля?",
                "Расширение поддерева", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        String moduleId = ClientUtils.getIDFromComboBox(module_CB);
        if (Utils.isBlankString(moduleId)) {
            JOptionPane.showMessageDialog(_viewablePanel, "Не выбран модуль!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // создаем поддерево модуля, при необходимости на основе дерева-предка
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("CreateMtree");
        req.setAttribute("tree", _id);
        req.setModuleID(moduleId);
        req.setAttribute("parent_tree", parentTree);
        if (ClientUtils.checkStatus(_viewablePanel, sendRequestAndGetDoc(req))) {
            // перезагружаем модули
            loadModules();
        }
    }

    /**
     * Nothing is requested when no module is selected. The current tree is removed from the list
     * even when the request fails, so it is never offered as its own parent.
     */
    private void moduleChanged() {
        String moduleId = ClientUtils.getIDFromComboBox(module_CB);
        if (moduleId != null) {
            Request req = new Request();
            req.setModule("tariff");
            req.setAction("TreesWithModuleList");
            req.setModuleID(moduleId);
            Document doc = sendRequestAndGetDoc(req);
            if (ClientUtils.checkStatus(_viewablePanel, doc)) {
                ClientUtils.buildComboBox(parentTree_CB, XMLUtils.getElement(doc, "list"), "");
            }
            // убираем из списка текущий тариф...
            ClientUtils.removeFromComboBox(parentTree_CB, String.valueOf(_id));
        }
    }

    /**
     * Moves the search context to its pre-order successor: the first child if there is one,
     * otherwise the next sibling of the node or of its nearest ancestor that has one, or null once
     * the climb reaches the root. Example with root -> A(a1, a2), B: from a2 there is no child and
     * no sibling, so the climb goes to A and the context becomes B; from B it climbs to the root
     * and becomes null.
     */
    private void nextFindContextNode() {
        // если ребенка нет
        if (_findContext.getChildCount() <= 0) {
            // идем на уровень выше
            DefaultMutableTreeNode parent = _findContext;
            DefaultMutableTreeNode nextAfterParent = null;
            while (true) {
                // если предок коренной - выходим...
                if (parent == _viewableRootNode) {
                    _findContext = null;
                    break;
                }
                // либо берем соседа предка...
                nextAfterParent = parent.getNextSibling();
                // если найден - меняем контекст и также выходим...
                if (nextAfterParent != null) {
                    _findContext = nextAfterParent;
                    break;
                }
                // оторвались от предка
                parent = (DefaultMutableTreeNode) parent.getParent();
            }
        // если ребенок найден
        } else {
            // идем к ребенку
            _findContext = (DefaultMutableTreeNode) _findContext.getFirstChild();
        }
    }

    /**
     * Visits nodes starting at _findContext and loads each node's children before advancing, so
     * nextFindContextNode can descend into lazily loaded branches; a search that finds nothing
     * therefore loads the whole tree. It stops at the first node whose JLabel view contains the
     * text, and leaves the context on the node after it. Nodes whose view is not a JLabel, and the
     * root with its plain JLabel, are passed over. An empty search text matches every label,
     * because indexOf("") is 0.
     */
    private void findText() {

        boolean cont = true;
        while (cont && _findContext != null) {
            Object userObj = _findContext.getUserObject();
            if (userObj instanceof TariffTreeNode) {
                // получаем ноду
                TariffTreeNode ttn = (TariffTreeNode) userObj;
                ttn.loadChilds();
                // получаем визуализацию
                Component view = ttn.getView();
                // если визуализация состоит только из JLabel
                if (view instanceof JLabel) {
                    // получаем текст
                    String labelTxt = ((JLabel) view).getText();
                    // смотрим на предмет нахождения
                    if (labelTxt.toLowerCase().indexOf(_findText) >= 0) {
                        // найдено - отмечаем ноду и раскрываем дерево к ней...
                        ttn.setFind(true);
                        // scrollPathToVisible also expands the match's ancestors, so after
                        // resetFind only the path to the match is open.
                        TreePath path = new TreePath(_findContext.getPath());
                        _viewableTree.expandPath(path);
                        _viewableTree.scrollPathToVisible(path);
                        nextFindContextNode();
                        cont = false;
                    } else {
                        // A non-matching label node loses any mark left from an earlier step.
                        ttn.setFind(false);
                        nextFindContextNode();
                        cont = true;
                    }
                } else {
                    nextFindContextNode();
                }
            } else {
                nextFindContextNode();
                cont = true;
            }
        }
    }

    /**
     * Works bottom-up, children before their parent, collapsing every node including the root and
     * clearing each TariffTreeNode's find mark.
     */
    private void resetFind(DefaultMutableTreeNode contextNode) {
        int childsCount = contextNode.getChildCount();
        for (int i = 0; i < childsCount; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) contextNode.getChildAt(i);
            resetFind(child);
        }
        TreePath path = new TreePath(contextNode.getPath());
        _viewableTree.collapsePath(path);
        Object userObj = contextNode.getUserObject();
        if (userObj instanceof TariffTreeNode) {
            TariffTreeNode node = (TariffTreeNode) userObj;
            node.setFind(false);
        }
    }

    /**
     * The root's children are removed before the request, so if the request fails the view is left
     * empty. A module is shown only when TreesManager has a config for its name and getTreeData
     * finds a subtree for it; other modules are skipped without notice.
     */
    private void loadModules() {
        Request request = new Request();
        request.setModule("service");
        request.setAction("Modules");
        try {
            // убираем старый вид
            _viewableRootNode.removeAllChildren();
            // обрабатываем запрос
            TD.postData(request);
            // получаем модули
            Document doc = TD.getDocument();
            // Each module element supplies the numeric id sent as "mid", the name used to look up
            // the config and the title shown on the module root.
            NodeList items = XMLUtils.selectNodesFromDocElement(doc, "/data/modules/module");
            // обходим модули
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                // A non-numeric id throws into the outer catch, which stops loading the remaining
                // modules.
                int mid = Integer.parseInt(item.getAttribute("id"));
                String name = item.getAttribute("name");
                String title = item.getAttribute("title");
                // если на этот модуль есть свое дерево...
                ModuleTariffConfig mtc = TreesManager.getTreesManager(TD, _setup).getConfig(name);
                if (mtc != null) {
                    // загружаем конфигурацию каталогов
                    DirectoriesManager dm = new DirectoriesManager(mtc, mid);
                    // получаем данные
                    TreeData data = getTreeData(mid);
                    if (data != null) {
                        // An exception while building one module is caught here, so the modules
                        // after it still load.
                        try {
                            // устанавливаем дерево модуля в панель
                            int mtree = data.getId();
                            // The returned root is cast to ModuleRootTariffTreeNode below; any
                            // other node type throws there, and the inner catch skips that module.
                            TariffTreeNode rootNode = mtc.getRootNode(mtree, data.getElementMap(), this);
                            rootNode.setDirManager(dm);
                            Element info = getMtreeInfo(mtree);
                            // The module subtree's ref is appended to the title in brackets, for
                            // example a title "Phone" with ref "r1" becomes "Phone [r1]".
                            String ref = info != null ? info.getAttribute("ref") : "";
                            if (Utils.notBlankString(ref)) {
                                title += " [" + ref + "]";
                            }
                            ((ModuleRootTariffTreeNode) rootNode).setModuleTitle(title);
                            // The module root cannot be edited, and its first level of children is
                            // loaded at once so the module shows as expandable.
                            rootNode.setEditable(false);
                            rootNode.loadChilds();
                            _viewableRootNode.add(rootNode.getViewableTreeNode());
                            updateTree();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the server reports no subtree for this tree and module (an id of 0 or a
     * missing id) or when the request throws before the data is created. Items are grouped by
     * parent id in document order; for example, items with parents 0, 0 and 5 give {0: [first,
     * second], 5: [third]}. If a later item has a non-numeric parent, the catch returns the data
     * gathered so far.
     */
    private TreeData getTreeData(int mid) {
        TreeData treeData = null;
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("GetMtree");
        request.setAttribute("tree_id", String.valueOf(_id));
        request.setAttribute("mid", String.valueOf(mid));
        try {
            TD.postData(request);
            Document doc = TD.getDocument();
            int id = Utils.parseInt(doc.getDocumentElement().getAttribute("id"), 0);
            if (id > 0) {
                treeData = new TreeData();
                treeData.setId(id);
                Map<Integer, List<Element>> elementMap = treeData.getElementMap();
                NodeList items = XMLUtils.selectNodesFromDocElement(doc, "/data/item");
                int size = items.getLength();
                for (int i = 0; i < size; i++) {
                    Element item = (Element) items.item(i);
                    // вычитываем поля
                    Integer parent = new Integer(item.getAttribute("parent"));
                    // получаем список
                    List<Element> childs = elementMap.get(parent);
                    if (childs == null) {
                        childs = new ArrayList<Element>();
                    }
                    // For an existing list this stores the same reference again; it matters only
                    // for a newly created list.
                    elementMap.put(parent, childs);
                    // добавляем в список
                    childs.add(item);
                }
                return treeData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return treeData;
    }

    /**
     * updateUI reinstalls the tree's UI delegate, which recomputes row sizes from the renderer;
     * nodes are added and removed directly on DefaultMutableTreeNode without model events, so this
     * call is what makes such changes appear.
     */
    public void updateTree() {
        _viewableTree.updateUI();
        _viewableTree.repaint();
    }

    // методы работы с нодами
    public int createNode(int m_tree, String type, int parent) {
        int code = -1;
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("ModifTariffNode");
        request.setAttribute("command", "create");
        request.setAttribute("mtree_id", String.valueOf(m_tree));
        request.setAttribute("type", type);
        request.setAttribute("parent", String.valueOf(parent));
        try {
            TD.postData(request);
            Document doc = TD.getDocument();
            code = Integer.parseInt(doc.getDocumentElement().getAttribute("id"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return code;
    }

    /**
     * The reply is not checked, so a failed delete leaves no trace on the client.
     */
    public void deleteNode(int id) {
        Request request = getRequest();
        request.setAttribute("command", "delete");
        request.setAttribute("id", String.valueOf(id));
        sendRequestAndGetDoc(request);
    }

    /**
     * Sends the node's serialized data as a single attribute; as with delete, the reply is
     * ignored.
     */
    public void updateNode(int id, String data) {
        Request request = getRequest();
        request.setAttribute("command", "update");
        request.setAttribute("id", String.valueOf(id));
        request.setAttribute("data", data);
        sendRequestAndGetDoc(request);
    }

    /**
     * Stores the node's position among its siblings on the server; the local order is not changed
     * here.
     */
    public void setNodePos(int id, int pos) {
        Request req = getRequest();
        req.setAttribute("command", "setpos");
        req.setAttribute("id", String.valueOf(id));
        req.setAttribute("pos", String.valueOf(pos));
        sendRequestAndGetDoc(req);
    }

    // буфер
    public void cutNode(int mtreeID, TariffTreeNode node) {
        // Only the reference and mode are stored; nothing is detached or sent until pasteNode
        // runs.
        _bufferMode = CUT_MODE;
        addToBuffer(mtreeID, node);
    }

    public void copyNode(int mtreeID, TariffTreeNode node) {
        _bufferMode = COPY_MODE;
        addToBuffer(mtreeID, node);
    }

    private void addToBuffer(int mtreeID, TariffTreeNode node) {
        _bufferMtree = mtreeID;
        _bufferValue = node;
    }

    /**
     * True only when a node is buffered from the same module subtree and the config lists the
     * buffered node's type among the child types allowed under the target's type.
     */
    public boolean canPaste(int mtreeID, TariffTreeNode node) {
        boolean result = false;
        // проверяем возможность использования
        if (_bufferValue != null && _bufferMtree == mtreeID) {
            ModuleTariffConfig mtc = node.getModuleTreeConfig();
            Map<String, String> avaliableChilds = mtc.getType_TitleChilds(node.getType());
            result = avaliableChilds.keySet().contains(_bufferValue.getType());
        }
        return result;
    }

    /**
     * Only the subtree id is checked here; the child-type rule is applied in canPaste. A cut moves
     * the node locally and then sends change_parent with the node id and the new parent id. A copy
     * first loads all descendants so that clone can copy the whole branch under the target.
     */
    public void pasteNode(int mtreeID, TariffTreeNode node) {
        // проверяем валидность операции
        if (_bufferValue != null && _bufferMtree == mtreeID) {
            if (_bufferMode == CUT_MODE) {
                _bufferValue.changeParent(node);
                Request req = getRequest();
                req.setAttribute("command", "change_parent");
                req.setAttribute("id", String.valueOf(_bufferValue.getId()));
                req.setAttribute("value", String.valueOf(node.getId()));
                sendRequestAndGetDoc(req);
            } else {
                _bufferValue.loadAllDescendant();
                _bufferValue.clone(node);
            }
            updateTree();
        }
    }

    /**
     * Common base for the node commands; callers add "command" and its attributes.
     */
    private Request getRequest() {
        Request request = new Request();
        request.setModule("tariff");
        request.setAction("ModifTariffNode");
        return request;
    }

    /**
     * Children are loaded first so that a branch whose children are not yet loaded is not taken
     * for a parameter leaf. The cast assumes a leaf is a DefaultTariffTreeNode; a
     * ClassCastException is caught and printed, and no edit starts.
     */
    private void enterEdit(MouseEvent e) {
        try {
            // получаем текущий фрагмент
            TariffTreeNode selected = getSelectedNode();
            if (selected == null) {
                return;
            }
            // заставляем догрузиться
            selected.loadChilds();
            // если есть дети, значит это не параметр
            if (!selected.getChilds().isEmpty()) {
                return;
            }
            // это узел-параметр, проверяем разрешение на редактирование
            DefaultTariffTreeNode dttn = (DefaultTariffTreeNode) selected;
            if (dttn.getEditable()) {
                e.consume();
                dttn.actionStartEdit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showRightClickMenu(int x, int y) {
        // The menu is built by the selected node itself, so its items depend on the node's type.
        TariffTreeNode selected = getSelectedNode();
        if (selected != null) {
            JPopupMenu menu = selected.getRightClickMenu();
            menu.show(_viewableTree, x, y);
        }
    }

    /**
     * Returns null when nothing is selected or when the selection is the root, whose user object
     * is a JLabel.
     */
    private TariffTreeNode getSelectedNode() {
        TariffTreeNode result = null;
        TreePath path = _viewableTree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object userObject = node.getUserObject();
            if (userObject instanceof TariffTreeNode) {
                result = (TariffTreeNode) userObject;
            }
        }
        return result;
    }

    // вспомогательные методы
    public Component getViewable() {
        return _viewablePanel;
    }

    public JTree getViewableTree() {
        return _viewableTree;
    }

    // заготовки запросов
    private Document sendRequestAndGetDoc(Request req) {
        Document doc = null;
        try {
            TD.postData(req);
            doc = TD.getDocument();
        } catch (Exception e) {
        }
        return doc;
    }

    /**
     * Returns the root element of the TariffTreeInfo reply, whose "ref" and "parent" attributes
     * init reads, or null when the request failed.
     */
    public Element getTreeInfo(int tree_id) {
        Element result = null;
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("TariffTreeInfo");
        req.setAttribute("tree_id", String.valueOf(tree_id));
        Document doc = sendRequestAndGetDoc(req);
        if (doc != null) {
            result = doc.getDocumentElement();
        }
        return result;
    }

    /**
     * Returns the root element of the MtreeInfo reply for one module subtree, whose "ref"
     * loadModules appends to the module title, or null on failure.
     */
    public Element getMtreeInfo(int mtreeId) {
        Element result = null;
        Request req = new Request();
        req.setModule("tariff");
        req.setAction("MtreeInfo");
        req.setAttribute("id", mtreeId);
        Document doc = sendRequestAndGetDoc(req);
        if (doc != null) {
            result = doc.getDocumentElement();
        }
        return result;
    }

    public int getTreeId() {
        return _id;
    }

    public ClientSetup getSetup() {
        return _setup;
    }

    // контейнер данных дерева модуля
    class TreeData {

        // идентификатор modul`s tree
        private int id = -1;
        /**
         * Items of one module subtree keyed by parent node id, each list in document order;
         * getTreeData fills it, and loadModules passes it with the subtree id to the config's
         * getRootNode.
         */
        private Map<Integer, List<Element>> elementMap = new HashMap<Integer, List<Element>>();

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Map<Integer, List<Element>> getElementMap() {
            return elementMap;
        }

        public void setElementMap(Map<Integer, List<Element>> elementMap) {
            this.elementMap = elementMap;
        }
    }
}
