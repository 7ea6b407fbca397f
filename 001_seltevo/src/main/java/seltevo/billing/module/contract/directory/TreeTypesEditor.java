/*
 * Swing panel that shows a server-held directory, chosen by `mode`, as a tree table and lets the
 * user add, edit, delete and move its items. `setData` sends a `ListDirectory` request, and
 * `setDocument` loads the `directory` node of the reply into the model and expands the whole tree.
 * The editor panel is shown by `newItem` or `editItem` and submitted by the OK button as
 * `UpdateDirectoryItem`. The `id` and `uid` fields carry the edited item and its target between
 * opening the editor and pressing OK. Every change the server accepts is followed by `setData`, so
 * the tree always shows server state.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.DefaultTreeTableModel;
import seltevo.billing.module.common.table.tree.InfoTreeNode;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.common.table.tree.TreeNode;
import seltevo.billing.module.common.table.tree.TreeTableModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class TreeTypesEditor
		extends BGPanel
{
	/**
	 * Either "new" when adding, or the edited node's id as text; sent as the `id` attribute on OK
	 * and null until the editor is first opened.
	 */
	private String id = null;
	private int mode;
	private String nameEditor;
	/**
	 * Parent id chosen in `newItem`, or the paste target after Insert; sent on OK and passed to
	 * `model.load` on every reload.
	 */
	private String uid = null;
	private BGButtonPanelRestoreOkCancelHelp bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();
	private ButtonGroup ButtonGroup1 = new ButtonGroup();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JRadioButton rbElGroup = new JRadioButton();
	private JRadioButton rbGroup = new JRadioButton();
	private JTextField title = new JTextField();
	private JCheckBox editable = new JCheckBox();
	private JPanel jPanel1 = new JPanel();
	private JPanel jPanel2 = new JPanel();
	private JPanel jPanel3 = new JPanel();
	private JLabel jLabel1 = new JLabel();
	/**
	 * Ids gathered by Cut and sent by Insert; each Cut clears it first, so a second Cut replaces
	 * the earlier ids rather than adding to them.
	 */
	private List<Integer> cutIdList = new ArrayList<Integer>();
	private DefaultTreeTableModel<InfoTreeNode> model;
	private JTreeTable infoTree;

	/**
	 * Used as the first column header; `jbInit` calls it from the constructor, which is why
	 * `nameEditor` is assigned before `jbInit` runs.
	 */
	protected String getColumnName()
	{
		return nameEditor;
	}

	public TreeTypesEditor(String nameEditor, int mode)
	{
		this.nameEditor = nameEditor;
		this.mode = mode;

		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The editor panel starts hidden and appears only through `newItem` or `editItem`.
		jPanel1.setVisible(false);

		// Ctrl+I shows the id of the selected node
		infoTree.addKeyListener(new
		KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I)
				{
					InfoTreeNode node = model.getSelectedNode();
					if(node!=null)
					{
						JOptionPane.showMessageDialog(infoTree, "Код = " + node.id,	"Код значения", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}

		});

	}

	private void jbInit()
			throws Exception
	{
		InfoTreeNode root = new InfoTreeNode();
		root.title = "Все группы";
		// The synthetic root has type 1, so it counts as a group and `newItem` accepts it as a
		// parent.
		root.type = 1;
		model = new DefaultTreeTableModel<InfoTreeNode>(root, new String[] {getColumnName(), "ID"},
				new Class[] {TreeTableModel.class, String.class}, new DefaultTreeTableModel.GetTreeNodeFromElement<InfoTreeNode>()
		{

			// Builds a node from one XML element; a missing `id` becomes -1, and a missing `edit`
			// or `type` becomes 0, that is, an element with the checkbox off.
			public InfoTreeNode getFromElement(Element el)
			{
				InfoTreeNode result = new InfoTreeNode();
				result.id = Utils.parseInt(el.getAttribute("id"), -1);
				result.title = el.getAttribute("title");
				result.edit = Utils.parseInt(el.getAttribute("edit"), 0);
				result.type = Utils.parseInt(el.getAttribute("type"), 0);
				result.loaded = true;
				return result;
			}

		});
		infoTree = new JTreeTable(model);

		jPanel1.setLayout(new GridBagLayout());
		jPanel1.setBorder(new BGTitleBorder(" Редактор "));
		jPanel2.setLayout(new GridBagLayout());
		jLabel1.setText("Наименование");
		editable.setText("Не редактируемый элемент");
		title.setMinimumSize(new Dimension(4, 24));
		title.setPreferredSize(new Dimension(4, 24));
		title.setText("");
		rbGroup.setText("Группа");
		rbElGroup.setText("Элемент группы");
		jScrollPane1.getViewport().setBackground(Color.lightGray);
		jScrollPane1.setBorder(null);
		jPanel3.setLayout(new GridBagLayout());
		jPanel3.setBorder(new BGTitleBorder(nameEditor));
		bGControlPanel_02.addActionListener(new
		java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bGControlPanel_02_actionPerformed(e);
			}

		});
		infoTree.addMouseListener(new
		java.awt.event.MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				infoTree_mouseClicked(e);
			}

		});

		// `jPanel1` stacks the input fields (row 0) above the OK/Cancel/Reset/Help buttons (row
		// 1).
		jPanel1.add(bGControlPanel_02, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(15, 10, 5, 10), 0, 0));

		jPanel1.add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		jPanel2.add(title, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		jPanel2.add(editable, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		jPanel2.add(rbGroup, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

		jPanel2.add(rbElGroup, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

		jPanel2.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

		jPanel3.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		jScrollPane1.getViewport().add(infoTree, null);

		setLayout(new GridBagLayout());
		add(jPanel3, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		add(jPanel1, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		ButtonGroup1.add(rbGroup);
		ButtonGroup1.add(rbElGroup);

		infoTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A large preferred width lets the name column take almost all the space, while the ID
		// column stays near 40 pixels.
		infoTree.getColumnModel().getColumn(0).setPreferredWidth(1000);
		infoTree.getColumnModel().getColumn(1).setMinWidth(40);
		infoTree.getColumnModel().getColumn(1).setPreferredWidth(40);

		JPopupMenu menu = new JPopupMenu();

		ActionListener menuListener = new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				// Cut only records ids locally; nothing is sent to the server until Insert.
				if("cutItem".equals(e.getActionCommand()))
				{
					cutIdList.clear();
					List<InfoTreeNode> nodes = model.getSelectedNodes();
					for(InfoTreeNode n:nodes)
					{
						cutIdList.add(n.id);
					}
				}
				else if("insertItem".equals(e.getActionCommand()))
				{
					// The paste target is the selected node, or "0" when nothing is selected. For
					// example, cut ids 5 and 7 and then select node 12: the request moves those
					// ids with `id`=12.
					final InfoTreeNode node = model.getSelectedNode();
					String id;
					if(node==null)
					{
						id = "0";
					}
					else
					{
						id = String.valueOf(node.id);	
					}
					
					// Remembering the target in `uid` hands it to `model.load` on the reload that
					// follows.
					uid = id;

					Request request = new Request();
					// This request names the module "admin" directly, while the other requests use
					// the inherited `module` value.
					request.setModule("admin");
					request.setAction("UpdateDirectoryItem");
					request.setAttribute("update", "move");
					request.setAttribute("mode", mode);
					request.setAttribute("ids", Utils.listToString(cutIdList));
					request.setAttribute("id", id);
					if(node!=null)
					{
						request.setAttribute("title", node.title);
					}

					// The cut ids are cleared only on success, so a failed move can be pasted
					// again.
					if(ClientUtils.checkStatus(TreeTypesEditor.this, getDocument(request)))
					{
						cutIdList.clear();
						setData();
					}

				}

			}

		};

		JMenuItem cutItem = new JMenuItem("Вырезать");
		cutItem.setActionCommand("cutItem");
		cutItem.addActionListener(menuListener);

		JMenuItem insertItem = new JMenuItem("Вставить");
		insertItem.setActionCommand("insertItem");
		insertItem.addActionListener(menuListener);

		menu.add(cutItem);
		menu.add(insertItem);

		infoTree.addPopupMenu(menu);
	}

	/**
	 * Reloads the whole directory for the current `mode`; an error reply is handled by
	 * `checkStatus` and leaves the tree unchanged.
	 */
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("ListDirectory");
		request.setAttribute("mode", mode);
		Document doc = getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
			setDocument(doc);
	}

	public void setDocument(Document doc)
	{
		if(ClientUtils.checkStatus(this, doc))
		{
			// The `//directory` XPath takes the first `directory` element anywhere in the reply.
			Node info = XMLUtils.selectNode(doc, "//directory");
			model.load(info, uid, true);
			expandNode(infoTree.getTree(), model.getRoot());
		}
	}
	
	/**
	 * Walks depth-first and expands every non-leaf descendant of `start`; each parent path is
	 * expanded before its own children are visited, and leaves are skipped.
	 */
	private static void expandNode(JTree tree, TreeNode<?> start)
	{
		if(start.child != null)
		{
			for(TreeNode<?> n:start.child)
			{
				if(!n.isLeaf())
				{
					TreePath tp = new TreePath(n.getPath());
					tree.expandPath(tp);
					expandNode(tree, n);
				}
			}
		}
	}

	/**
	 * Dispatches the `newItem`, `editItem`, `deleteItem` and `refresh` commands; any other command
	 * is ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("newItem".equals(actionCommand))
		{
			InfoTreeNode node = model.getSelectedNode();
			// New items can be added only under a group (type other than 0). Unlike `editItem`,
			// the tree stays enabled here.
			if(node==null || node.type==0)
			{
				JOptionPane.showMessageDialog(this, "Добавление невозможно", "Сообщение", JOptionPane.OK_OPTION);
				return;
			}
			jPanel1.setVisible(true);
			// "new" asks the server to create an item, and `uid` names the selected group as its
			// parent.
			id = "new";
			uid = String.valueOf(node.id);
			title.setText("");
			editable.setSelected(false);
			// A new item defaults to a plain element with both type choices enabled.
			rbElGroup.setSelected(true);
			rbGroup.setSelected(false);
			rbGroup.setEnabled(true);
			rbElGroup.setEnabled(true);
		}
		else if("editItem".equals(actionCommand))
		{
			editItem();
		}
		else if("deleteItem".equals(actionCommand))
		{
			deleteItem();
		}
		else if("refresh".equals(actionCommand))
		{
			setData();
		}
	}

	void bGControlPanel_02_actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("ok".equals(actionCommand))
		{
			// A name that is blank after trimming is rejected before any request is sent.
			if(title.getText().trim().length() == 0)
			{
				JOptionPane.showMessageDialog(this, "Введите наименование", "Сообщение", JOptionPane.OK_OPTION);
				return;
			}

			Request request = new Request();
			request.setModule(module);
			request.setAction("UpdateDirectoryItem");
			request.setAttribute("mode", mode);
			request.setAttribute("id", id);
			request.setAttribute("uid", uid);
			request.setAttribute("title", title.getText().trim());
			request.setAttribute("edit", editable.isSelected() ? "1" : "0");
			// Type is sent as 1 for a group and 0 for an element; `edit` is 1 when the checkbox is
			// ticked.
			request.setAttribute("type", rbGroup.isSelected() ? "1" : "0");
			if(ClientUtils.checkStatus(this, getDocument(request)))
			{
				// The tree is re-enabled and the editor hidden only on success; on failure the
				// entered values stay in place for another try.
				setData();
				infoTree.setEnabled(true);
				jPanel1.setVisible(false);
			}
		}
		else if("reset".equals(actionCommand))
		{
			// Refills the fields from the selected node; this discards what the user typed.
			editItem();
		}
		else if("cancel".equals(actionCommand))
		{
			// Closes the editor without sending anything.
			jPanel1.setVisible(false);
			infoTree.setEnabled(true);
		}
		else if("help".equals(actionCommand))
		{
			openHelp(getClass().getName());
		}
	}

	void list_mouseClicked(MouseEvent e)
	{
		// A double click opens the editor for the selected row.
		if(e.getClickCount() == 2)
		{
			editItem();
		}
	}

	public void deleteItem()
	{
		InfoTreeNode node = model.getSelectedNode();
		// A missing selection or a node with id 0 falls through to the "select a row" message.
		if(node!=null && node.id!=0)
		{
			// Only nodes without children can be deleted; a group that still holds items is
			// refused.
			if(node.getChildCount()>0)
			{
				JOptionPane.showMessageDialog(this, "Удаление невозможно", "Сообщение", JOptionPane.OK_OPTION);
				return;
			}

			// Asks for confirmation using the node's title; declining returns without sending a
			// request.
			if(!ClientUtils.confirmDelete(TreeTypesEditor.this, node.title))
				return;

			Request request = new Request();
			request.setModule(module);
			request.setAction("DeleteDirectoryItem");
			request.setAttribute("mode", mode);
			request.setAttribute("id", String.valueOf(node.id));
			if(ClientUtils.checkStatus(this, getDocument(request)))
			{
				setData();
			}
		}
		else
			JOptionPane.showMessageDialog(this, "Выберите строку для удаления", "Сообщение", JOptionPane.OK_OPTION);
	}

	public void editItem()
	{
		InfoTreeNode node = model.getSelectedNode();
		if(node!=null && node.id!=0)
		{
			jPanel1.setVisible(true);
			// The tree is disabled while editing, so the selection stays on the edited node until
			// OK or Cancel.
			infoTree.setEnabled(false);

			id = String.valueOf(node.id);
			String tit = node.title;
			title.setText(tit);

			// An `edit` value of 1 ticks the checkbox; any other value clears it.
			editable.setSelected(1==node.edit);

			if(1 == node.type)
				rbGroup.setSelected(true);
			else
				rbElGroup.setSelected(true);
			
			// The type choice is locked while the node has children, so a group that holds items
			// cannot be turned into a plain element.
			if(node.getChildCount()>0)
			{
				rbGroup.setEnabled(false);
				rbElGroup.setEnabled(false);
			}
			else
			{
				rbGroup.setEnabled(true);
				rbElGroup.setEnabled(true);
			}
		}
		else
			JOptionPane.showMessageDialog(this, "Выберите строку для редактирования", "Сообщение", JOptionPane.OK_OPTION);
	}

	/**
	 * Registered on the tree in `jbInit`: a double click opens the editor for the selected node.
	 */
	void infoTree_mouseClicked(MouseEvent e)
	{
		if(e.getClickCount() == 2)
		{
			editItem();
		}
	}

}
