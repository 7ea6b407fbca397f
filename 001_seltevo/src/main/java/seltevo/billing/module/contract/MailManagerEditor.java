/*
 * Edits one mail template: a subject field and a wrapping text area, a button that loads text from
 * a file and one that clears everything, and a checkbox tree of recipients beside them. setEditor
 * stores the module name and calls setTree, which fetches the tree with GetEmailTree, rebuilds it
 * under the fixed root through the recursive addNodes and records nodes by numeric id in mail.
 * Ticks follow rules kept by selNodes, selParentNodes, clearParentNodes and clearChildNodes: a
 * ticked node ticks its subtree, a parent becomes ticked once all its children are, and unticking
 * clears every ancestor. The owning panel reads subject, text, treeTopNode and mail directly and
 * calls the same helpers when it opens a row.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CheckTreeCellRenderer;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор рассылки
 */
public class MailManagerEditor extends BGPanel implements ActionListener
{

	//Контроллы*************************************************************************************************
	JPanel subjectPanel = new JPanel();
	JPanel textPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel treePanel = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	BGTitleBorder subjectBorder = new BGTitleBorder();
	BGTitleBorder textBorder = new BGTitleBorder();
	BGTitleBorder treeBorder = new BGTitleBorder();
	public JTextField subject = new JTextField();
	public JTextArea text = new JTextArea();
	//инфо-дерево
	private JTree infoTree = new JTree();
	/**
	 * Built in the constructor around treeTopNode; setTree reloads it after the children are
	 * rebuilt.
	 */
	private DefaultTreeModel treeModel;
	private CheckTreeCellRenderer renderer = new CheckTreeCellRenderer();

	/**
	 * Root of the tree, with id "0" and type "1"; this class never reassigns it and only replaces
	 * its children, so the owning panel's references to it stay valid.
	 */
	public ModTreeNode treeTopNode = new ModTreeNode();

	/**
	 * Icon names passed to the tree nodes: folders use iconDir, and nodes of type "0" use
	 * iconItem.
	 */
	private String iconDir = "closed";
	private String iconItem = "leaf";
	BGButton bGClear = new BGButton();
	BGButton bGSet = new BGButton();
	//Переменные************************************************************************************************
	public Hashtable<Integer, ModTreeNode> mail = new Hashtable<Integer, ModTreeNode>();

	//Конструктор***********************************************************************************************
	public MailManagerEditor()
	{
		//Инициализация
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Type "1" marks the root as a folder that the mouse listener will not toggle.
		treeTopNode.setAttribute("id", "0");
		treeTopNode.setAttribute("type", "1");			
		treeTopNode.setText("Все рассылки");
		treeTopNode.setIcon(iconDir);

		treeModel = new DefaultTreeModel(treeTopNode);
		infoTree.setModel(treeModel);
	}
	
	/**
	 * Stores the module name that setTree's request is sent with, then loads the tree.
	 */
	public void setEditor(String module)
	{
		this.module = module;
		setTree();
	}
	
	//Инициализация*********************************************************************************************
	private void jbInit() throws Exception
	{
		// Компоновка панели редактора
		this.setLayout(new GridBagLayout());
		// скролинг для текста
		jScrollPane2.setMinimumSize(new Dimension(150, 150));
		jScrollPane2.setPreferredSize(new Dimension(150, 150));
		text.setRows(5);
		bGClear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				clear_actionPerformed(e);
			}
		});
		bGSet.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				set_actionPerformed(e);
			}
		});
		this.add(treePanel, new GridBagConstraints(0, 0, 1, 3, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 0, 10), 0, 0));
		this.add(subjectPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(textPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(buttonPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		//Панель рассылок
		treeBorder.setTitleName(" Рассылки ");
		treePanel.setLayout(new GridBagLayout());
		treePanel.setBorder(treeBorder);
		treePanel.add(infoTree,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));
		//Панель темы
		subjectBorder.setTitleName(" Тема ");
		subjectPanel.setLayout(new GridBagLayout());
		subjectPanel.setBorder(subjectBorder);
		subjectPanel.add(subject, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		subject.setMinimumSize(new Dimension(4, 24));
		subject.setPreferredSize(new Dimension(4, 24));
		//Панель текста
		textBorder.setTitleName(" Текст ");
		textPanel.setLayout(new GridBagLayout());
		textPanel.setBorder(textBorder);
		textPanel.add(jScrollPane2,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));
		jScrollPane2.getViewport().add(text, null);
		text.setText("");
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		//Панель кнопок
		buttonPanel.setLayout(new GridBagLayout());
		buttonPanel.add(bGSet,	new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		buttonPanel.add(bGClear, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		bGSet.setText(" Загрузить  текст из файла");
		bGClear.setText(" Очистить все поля");
		// настройка дерева
		infoTree.setCellRenderer(renderer);
		infoTree.putClientProperty("JTree.lineStyle", "Angled");
		// The listener toggles ticks when the mouse is released rather than on click.
		infoTree.addMouseListener(new NodeSelectionListener(infoTree));
		//Рисуем дерево
		treePanel.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Adding infoTree to the viewport moves it out of treePanel, since a Swing component has
		// only one parent, so only the scroll pane shows the tree.
		jScrollPane1.getViewport().add(infoTree, null);

	}

	public void actionPerformed(ActionEvent e)
	{
	}

	//Методы****************************************************************************************************
	class NodeSelectionListener extends MouseAdapter
	{
		JTree tree;

		NodeSelectionListener(JTree tree)
		{
			this.tree = tree;
		}

		public void mouseReleased(MouseEvent e)
		{
			int x = e.getX();
			int y = e.getY();
			// Off any row this gives -1, and the path for that row is null, so a release on empty
			// space changes nothing.
			int row = tree.getRowForLocation(x, y);
			TreePath path = tree.getPathForRow(row);

			if (path != null)
			{
				// The toggled node is taken from the tree's current selection, not from the path
				// under the pointer.
				ModTreeNode node = (ModTreeNode) infoTree.getLastSelectedPathComponent();
				// Folders of type "1" cannot be ticked by the user.
				if ("1".equals(node.getAttribute("type")))//проверяем является ли папка информационным блоком
					return;
				// Ticking pushes the tick down to the whole subtree and up to any parent whose
				// children are now all ticked; unticking clears the node and all of its ancestors
				// but leaves its children as they are.
				boolean isSelected = !(node.isSel());
				node.setSel(isSelected);
				if (isSelected && node.getChildCount() != 0) //если узел-родитель, отмечаем все дочерние
				{
					selNodes(node);
				}
				if (isSelected)
					selParentNodes(node);
				else
					clearParentNodes(node);
				tree.repaint();
			}
		}

	}

	public void setTree()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetEmailTree");
		// The root is mapped under 0 before the request, so it is in the map even when the request
		// fails.
		mail.put(new Integer(0), treeTopNode);

		Document doc = getDocument(request);
		if (!ClientUtils.checkStatus(this, doc))
			return;
		Node info = XMLUtils.getNode(doc, "tree");
		// If the reply's tree element has no children, the old nodes stay in place; otherwise they
		// are removed and the root's tick is cleared before the rebuild.
		if (info.hasChildNodes())
		{
			treeTopNode.removeAllChildren();
			treeTopNode.setSel(false);
			NodeList list = info.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				addNodes(treeTopNode, list.item(i));
			}
		}
		// Обновляем дерево
		treeModel.reload();
		ClientUtils.expandTree(infoTree, treeTopNode);

	}

	/**
	 * Ticks the node and, recursively, every descendant.
	 */
	void selNodes(ModTreeNode mainNode)
	{
		mainNode.setSel(true);
		if (mainNode.getChildCount() == 0)
			return;
		for (int i = 0; i < mainNode.getChildCount(); i++)
		{
			selNodes((ModTreeNode) mainNode.getChildAt(i));
		}
	}

	/**
	 * Walks upward: if every child of this node's parent is ticked, the parent is ticked and the
	 * check repeats one level higher. It stops at the first parent with an unticked child or at
	 * the root. With siblings A and B under P, ticking B while A is ticked ticks P and then tests
	 * P's own siblings.
	 */
	void selParentNodes(ModTreeNode mainNode)
	{
		ModTreeNode child;
		boolean allSel = true;

		if (mainNode.getParent() == null)
			return;

		for (int i = 0; i < mainNode.getParent().getChildCount(); i++)
		{
			child = (ModTreeNode) mainNode.getParent().getChildAt(i);
			if (!child.isSel())
			{
				allSel = false;
				break;
			}
		}
		if (allSel)
		{
			ModTreeNode parentNode = (ModTreeNode) mainNode.getParent();
			parentNode.setSel(true);
			selParentNodes(parentNode);
		}
	}

	/**
	 * Unticks every ancestor up to the root, because a parent cannot stay fully ticked once one of
	 * its children is cleared.
	 */
	void clearParentNodes(ModTreeNode mainNode)
	{
		if (mainNode.getParent() == null)
			return;

		ModTreeNode parentNode = (ModTreeNode) mainNode.getParent();

		parentNode.setSel(false);
		clearParentNodes(parentNode);
	}

	/**
	 * Unticks the node and its whole subtree; called with treeTopNode, it resets every tick.
	 */
	void clearChildNodes(ModTreeNode mainNode)
	{
		// clear all selected in tree
		mainNode.setSel(false);
		if (mainNode.getChildCount() == 0)
			return;
		for (int i = 0; i < mainNode.getChildCount(); i++)
		{
			ModTreeNode childNode = (ModTreeNode) mainNode.getChildAt(i);
			clearChildNodes(childNode);
		}
	}

	void addNodes(DefaultMutableTreeNode mainNode, Node addNode)
	{
		// A missing title becomes "?". The leaf icon is used only for type "0", so a node without
		// a type attribute gets the folder icon while its stored type defaults to "0".
		ModTreeNode node = new ModTreeNode(XMLUtils.getAttributeValue(addNode, "title", "?"),
			("0".equals(XMLUtils.getAttributeValue(addNode, "type", ""))) ? iconItem : iconDir);
		// Nodes of type "1" are shown disabled.
		if ("1".equals(XMLUtils.getAttributeValue(addNode, "type", "")))//Если папка - информационный блок делаем недоступной
			node.setEn(false);
		node.setAttribute("id", XMLUtils.getAttributeValue(addNode, "id", "-1"));
		node.setAttribute("title", XMLUtils.getAttributeValue(addNode, "title", "?"));
		node.setAttribute("edit", XMLUtils.getAttributeValue(addNode, "edit", "0"));
		node.setAttribute("type", XMLUtils.getAttributeValue(addNode, "type", "0"));
		mainNode.add(node);
		// узлы дерева по их id
		mail.put(new Integer(XMLUtils.getAttributeValue(addNode, "id", "-1")), node);
		infoTree.expandPath(new TreePath(node));
		// Each child of the XML node is added the same way, so the tree mirrors the nesting of the
		// reply.
		NodeList list = addNode.getChildNodes();
		if (list.getLength() == 0)
			return;
		for (int i = 0; i < list.getLength(); i++)
			addNodes(node, list.item(i));

	}

	/**
	 * Clears the subject, the text and every tick in the tree; the tree nodes themselves stay.
	 */
	void clear_actionPerformed(ActionEvent e)
	{
		subject.setText("");
		text.setText("");
		clearChildNodes(treeTopNode);

	}

	void set_actionPerformed(ActionEvent e)
	{
		// Chooser with a .txt filter and a custom approve button; any result other than approval
		// leaves the text unchanged.
		JFileChooser chooser = new JFileChooser();
		chooser.addChoosableFileFilter(new BGFileFilter(".txt", "TXT файлы"));
		chooser.setDialogTitle("Выбор файла");
		chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
		int result = chooser.showDialog(this, "Выбрать");
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			try
			{
				String line = null;
				long n = 1;
				int start = 0;
				int len = 30;
				StringBuffer sb = new StringBuffer();
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try
				{
					while ((line = reader.readLine()) != null)
					{
						if (n >= start && (len == 0 || n < start + len))
							sb.append(line + "\n");
						n++;
					}
				}
				finally
				{
					// The reader is closed even when reading fails.
					reader.close();
				}
				// The loaded lines replace the whole contents of the text area.
				text.setText(sb.toString());							
			}
			catch (Exception ex)
			{
				// Open and read errors are printed and shown in an error dialog, and the text area
				// keeps its previous content.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), "Сообщение", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
