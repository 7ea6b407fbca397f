/*
 * Shows mail templates in a paged table, with an editor panel below it that stays hidden until a
 * row is opened or a new item is started. setData asks the server with GetEmailTemp for the
 * current page and refills the table and pager. Pager property changes, the refresh command, a
 * save and a delete each call setData again. Opening a row copies its subject, text and recipient
 * ids into the shared MailManagerEditor and ticks the matching tree nodes; OK walks that tree back
 * into an id list and sends UpdateMailTemp. The eid field carries the edited row id, or "new",
 * from editItem or newItem to the reset and OK handlers, and the table stays disabled while the
 * editor is open.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Менеджер рассылок
 */
public class MailManager extends BGTabPanel
{
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGTable table = new BGTable();
	private JPanel editorPanel = new JPanel();
	private MailManagerEditor mailManagerEditor = new MailManagerEditor();

 	/**
 	 * Id of the template being edited, as returned by getRowID, or "new" after newItem; the reset
 	 * and OK handlers read it, so one of those two methods must run before the editor's buttons
 	 * are used.
 	 */
 	private String eid;
	/**
	 * Scratch buffer filled by getMail; the OK handler empties it before each walk so that ids
	 * from an earlier save do not carry over.
	 */
	private StringBuffer buf = new StringBuffer();

	public MailManager(JFrame frame)
	{
		super("MailManager", "Менеджер рассылок");
		parentFrame = frame;
		module = "contract";
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// The pager is set up before setData, which reads the pager's page index and size for its
		// request.
		pagePanel.setKey(getClass().getName());
		table.setHeader("seltevo.billing.module.contract.setup", "mail");
		setData();
		// Hands the module name to the editor, which sends it with its tree request.
		mailManagerEditor.setEditor(module);
	}

	private void jbInit() throws Exception
	{
		this.setLayout(new GridBagLayout());
		// таблица рассылок
		JPanel deliveryPanel = new JPanel();
		this.add(deliveryPanel,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		deliveryPanel.setLayout(new GridBagLayout());
		deliveryPanel.setBorder(new BGTitleBorder(" Таблица рассылок "));
		deliveryPanel.add(pagePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST,
			GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		pagePanel.init();
		pagePanel.addPropertyChangeListener
		(
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					page_propertyChange(e);
				}
			}
		);
		JScrollPane tablePane = new JScrollPane();
		deliveryPanel.add(tablePane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		tablePane.getViewport().add(table, null);
		table.addMouseListener
		(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					table_mouseClicked(e);
				}
			}
		);
		//Редактор рассылки
		editorPanel.setLayout(new GridBagLayout());
		deliveryPanel.add(editorPanel,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));
		editorPanel.setBorder(new BGTitleBorder(" Редактор "));
		BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();
		editorPanel.add(mailManagerEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		editorPanel.setVisible(false);
		editorPanel.add(controlPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		controlPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bGControlPanel_02_actionPerformed(e);
 			}
		});
	}

	//Обработчики событий**************************************************************************************
	private void table_mouseClicked(MouseEvent e)
	{
		// Only left-button clicks count, and a double click opens the selected row just as the
		// editItem command does.
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
			return;
		if (e.getClickCount() == 2)
			editItem();
	}

	/**
	 * Depth-first walk that appends the id of each ticked node of type "0" to buf, separated by "
	 * , ". Any other node, including an unticked type "0" node, is descended into instead. For a
	 * folder whose ticked leaves have ids 7 and 9, buf becomes "7 , 9".
	 */
	private void getMail(ModTreeNode mainNode)
	{
		if (mainNode == null)
			return;
		if ("0".equals(mainNode.getAttribute("type")) && mainNode.isSel())
		{
			if (buf.length() > 0)
				buf.append(" , ");
			buf.append(mainNode.getAttribute("id"));
		}
		else
			for (int i = 0; i < mainNode.getChildCount(); i++)
				getMail((ModTreeNode) mainNode.getChildAt(i));
	}
	//Методы****************************************************************************************************
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetEmailTemp");
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());
		Document doc = TransferManager.getDocument(request);
		// When checkStatus rejects the reply, the table and pager keep their previous contents.
		if (!ClientUtils.checkStatus(this, doc))
			return;
		setDocument(doc);
	}

	public void setDocument(Document doc)
	{
		Element tableElement = table.updateData(doc);
		pagePanel.setPageInfo(tableElement);
	}

	/**
	 * Dispatches toolbar commands by name; a command not listed here does nothing.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if ("newItem".equals(actionCommand))
			newItem();
		else if ("copyItem".equals(actionCommand))
			copyItem();
		else if ("editItem".equals(actionCommand))
			editItem();
		else if ("deleteItem".equals(actionCommand))
			deleteItem();
		else if ("refresh".equals(actionCommand))
			setData();
	}

	void bGControlPanel_02_actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		// Reset reloads the form from its source: a blank form for a new item, or the selected
		// table row again otherwise.
		if ("reset".equals(actionCommand))
		{
			if ("new".equals(eid))
				newItem();
			else
				editItem();
		}
		else if ("ok".equals(actionCommand))
		{
			buf.setLength(0);
			getMail(mailManagerEditor.treeTopNode);
			Request request = new Request();
			request.setModule(module);
			request.setAction("UpdateMailTemp");
			request.setAttribute("subject", mailManagerEditor.subject.getText());
			request.setAttribute("text", mailManagerEditor.text.getText());
			request.setAttribute("id", eid);
			// The row id goes out as "id" ("new" for a new template), and the recipient list built
			// by getMail goes out as "eid".
			request.setAttribute("eid", buf.toString());
			// If the server rejects the save, the editor stays open with its input so that it can
			// be corrected or cancelled.
			if (!ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
				return;
			editorPanel.setVisible(false);
			table.setEnabled(true);
			setData();
		}
		else if ("cancel".equals(actionCommand))
		{
			editorPanel.setVisible(false);
			table.setEnabled(true);
		}
		else if ("help".equals(actionCommand))
		{
		}
	}

	public void editItem()
	{
		// getRowID yields null when no row can be used, which ends the edit; otherwise the id is
		// kept in eid for the OK and reset handlers.
		eid = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");
		if (eid == null)
			return;
		//Берем индекс выделенной строки
		int selRow = table.getSelectedRow();
		TableModel model = table.getModel();
		// Прорисовываем меню
		editorPanel.setVisible(true);
		// Disabling the table keeps the selected row fixed while the editor is open, which reset
		// relies on when it calls editItem again.
		table.setEnabled(false);
		// Column 1 holds the subject, column 3 the text and column 4 the comma-separated recipient
		// ids.
		mailManagerEditor.subject.setText(model.getValueAt(selRow, 1).toString());
		mailManagerEditor.text.setText(model.getValueAt(selRow, 3).toString());
		//Отмечаем необходимые группы как выбранные
		mailManagerEditor.clearChildNodes(mailManagerEditor.treeTopNode);
		String id = model.getValueAt(selRow, 4).toString();
		StringTokenizer nodes = new StringTokenizer(id, ",");
		ModTreeNode node;
		while (nodes.hasMoreTokens())
		{
			// Ids that have no node in the editor's map are skipped.
			node = mailManagerEditor.mail.get(new Integer(nodes.nextToken()));
			if (node == null)
				continue;
			node.setSel(true);
			try
			{
				// A ticked folder ticks its whole subtree, and any ancestor whose children are
				// then all ticked becomes ticked too; an exception in this step is ignored so that
				// the remaining ids are still applied.
				if (node.getChildCount() != 0)//отмечаем все дочерние узлы
					mailManagerEditor.selNodes(node);
				mailManagerEditor.selParentNodes(node);//Отрисовываем галочки для родительских всей группы
			}
			catch (Exception ex)
			{
			}

		}
	}

	public void newItem()
	{
		mailManagerEditor.text.setText("");
		mailManagerEditor.subject.setText("");
		mailManagerEditor.clearChildNodes(mailManagerEditor.treeTopNode);
		// Marks the pending save as a new template, which the OK handler sends as the id.
		eid = "new";
		table.setEnabled(false);
		editorPanel.setVisible(true);
	}

	public void deleteItem()
	{
		String id = ClientUtils.getRowID(this, table, "Выберите строку для удаления");
		if (id == null)
			return;
		// Only a Yes goes on. No, or closing the dialog, cancels the delete.
		if (JOptionPane.showConfirmDialog(this, "Вы уверены, что хотите удалить рассылку ?", "Сообщение", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		Request request = new Request();
		request.setModule(module);
		request.setAction("DeleteEmailTemp");
		request.setAttribute("id", id);
		if (!ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
			return;
		setData();
	}

	void page_propertyChange(PropertyChangeEvent e)
	{
		String propertyName = e.getPropertyName();
		// Only pager events whose names start with "to" reload the table; other property changes
		// and a null name are ignored.
		if (propertyName != null && propertyName.startsWith("to"))
			setData();
	}
}
