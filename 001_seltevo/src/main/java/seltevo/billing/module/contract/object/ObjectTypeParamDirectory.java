/*
 * Binds parameters to object types. The upper list shows the types from TypeList, and the lower
 * table shows the parameters bound to the chosen type. The panel itself listens for the toolbar
 * commands and routes them to add, delete and reorder. Adding happens in two steps: startParamAdd
 * fills the combo box with the type's free parameters and shows the small editor, then
 * stopParamAdd sends TypeParamAdd. Each change that succeeds calls showParams again, which reloads
 * the table for the selected type and hides the editor.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Registered as the toolbar's default button listener, so each toolbar button arrives in
 * actionPerformed as a command string.
 */
public class ObjectTypeParamDirectory
	extends BGPanel
	implements ActionListener
{
	private JList typeList = new JList();
	private BGTable paramTable = new BGTable();
	private BGComboBox paramSelect_CB = new BGComboBox();
	/**
	 * The add editor; it is shown only after a successful FreeTypeParamList and hidden on every
	 * reload of the table.
	 */
	private JPanel editor = new JPanel(new GridBagLayout());

	public ObjectTypeParamDirectory()
	{
		jbInit();
		editor.setVisible(false);
		paramTable.setHeader(rb_name, moduleDoc, "type_param");
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());
		JSplitPane mainSplit = new JSplitPane();
		mainSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
		mainSplit.setDividerSize(4);
		// Places the divider 500 pixels from the top, giving the type list most of the height at
		// first.
		mainSplit.setDividerLocation(500);
		JPanel paramViewer = new JPanel(new GridBagLayout());
		add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(5, 5, 5, 5), 0, 0));
		mainSplit.setTopComponent(new JScrollPane(typeList));
		mainSplit.setBottomComponent(paramViewer);
		DialogToolBar toolBar = new DialogToolBar();
		toolBar.setDefaultButtons(this);
		toolBar.setToolBar(new String[]
			{
				"newItem",
				"deleteItem",
				"separator",
				"upItem",
				"downItem"
			});
		toolBar.setFloatable(false);
		toolBar.setOrientation(SwingConstants.VERTICAL);
		paramViewer.add(toolBar,
			new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		paramViewer.add(new JScrollPane(paramTable),
			new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		paramViewer.add(editor,
			new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		editor.add(new JLabel("Параметр: "),
			new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		editor.add(paramSelect_CB,
			new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 10), 0, 0));
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		editor.add(okCancel,
			new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		okCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stopParamAdd(e.getActionCommand().equals("ok"));
			}
		});
		// A mouse press reloads even when the selection doesn't change, so clicking the current
		// type refreshes its table; a changed selection fires both listeners, so the table can
		// load twice.
		typeList.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				showParams();
			}
		});
		typeList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips the events fired while a selection is still changing, so one change
				// reloads once.
				if(!e.getValueIsAdjusting())
				{
					showParams();
				}
			}
		});
	}

	public void setData()
	{
		Request req = new Request();
		req.setModule(module);
		req.setAction("TypeList");
		Document doc = getDocument(req);

		if(ClientUtils.checkStatus(this, doc))
		{
			ClientUtils.buildList(typeList, XMLUtils.getElement(doc, "list"));
		}
	}

	/**
	 * With no type selected the table keeps its old rows, but the editor is hidden either way, so
	 * switching types cancels a pending add.
	 */
	private void showParams()
	{
		String id = ClientUtils.getIDFromList(typeList);

		if(id != null)
		{
			Request req = new Request();
			req.setModule(module);
			req.setAction("TypeParamTable");
			req.setAttribute("type", id);
			Document doc = getDocument(req);
			paramTable.updateData(XMLUtils.getElement(doc, "table"));
		}
		editor.setVisible(false);
	}

	private void startParamAdd()
	{
		String id = ClientUtils.getIDFromList(typeList);

		if(id != null)
		{
			Request req = new Request();
			req.setModule(module);
			req.setAction("FreeTypeParamList");
			req.setAttribute("type", id);
			Document doc = getDocument(req);

			if(ClientUtils.checkStatus(this, doc))
			{
				// Fills the combo box only with parameters the server reports as free for this
				// type, so one parameter can't be bound twice through this path.
				ClientUtils.buildComboBox(paramSelect_CB, XMLUtils.getElement(doc, "list"), "");
				editor.setVisible(true);
			}
		}
	}

	private void stopParamAdd(boolean add)
	{
		if(add)
		{
			String type = ClientUtils.getIDFromList(typeList);
			String paramId = ClientUtils.getIDFromComboBox(paramSelect_CB);

			// Without a chosen parameter, an error dialog is shown and the editor stays open so
			// the user can pick one.
			if(paramId == null)
			{
				JOptionPane.showMessageDialog(this, "Выберите параметр!",
					"Ошибка", JOptionPane.ERROR_MESSAGE);

				return;
			}
			Request req = new Request();
			req.setModule(module);
			req.setAction("TypeParamAdd");
			req.setAttribute("type", type);
			req.setAttribute("param", paramId);

			if(ClientUtils.checkStatus(this, getDocument(req)))
			{
				editor.setVisible(false);
				showParams();
			}
		}
		else
		{
			editor.setVisible(false);
		}
	}

	private void deleteParam()
	{
		String type = ClientUtils.getIDFromList(typeList);
		// The id is read from the "param_id" column, not the row's default id, and the dialog text
		// is shown when no row is selected.
		String paramId = ClientUtils.getRowID(this, paramTable, "Выберите параметр!", "param_id");

		if(type != null && paramId != null)
		{
			if(JOptionPane
				.showConfirmDialog(
					this,
					"Удалить привязку параметра к типу?",
					"Удаление",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				Request req = new Request();
				req.setModule(module);
				req.setAction("TypeParamDelete");
				req.setAttribute("type", type);
				req.setAttribute("param", paramId);
	
				if(ClientUtils.checkStatus(this, getDocument(req)))
				{
					showParams();
				}
			}
		}
	}
	
	/**
	 * Sends "up"=1 only when moving up; a request without "up" moves the parameter down. On
	 * success the table is reloaded, and because the reload drops the selection, the moved
	 * parameter is selected again.
	 */
	private void move(boolean up)
	{
		String type = ClientUtils.getIDFromList(typeList);
		String paramId = ClientUtils.getRowID(this, paramTable, "Выберите параметр!", "param_id");

		if(type != null && paramId != null)
		{

			Request req = new Request();
			req.setModule(module);
			req.setAction("TypeParamMove");

			if(up)
			{
				req.setAttribute("up", 1);
			}
			req.setAttribute("type", type);
			req.setAttribute("param", paramId);

			if(ClientUtils.checkStatus(this, getDocument(req)))
			{
				// Обновляем список текущих значений
				showParams();
				
				// Searches by param_id because the row index changed. For example, moving up the
				// parameter in row 2 puts it in row 1, and the loop selects row 1. The break stops
				// at the first match counting from the bottom.
				for( int i = paramTable.getRowCount() - 1; i >= 0; i-- )
				{
					if(paramId.equals(paramTable.getColumnValueString(i, "param_id")))
					{
						paramTable.getSelectionModel().setSelectionInterval(i, i);
						break;
					}
				}
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// A null command, or one that matches none of the four names, does nothing.
		if(command != null)
		{
			if(command.equals("newItem"))
			{
				startParamAdd();
			}
			else if(command.equals("deleteItem"))
			{
				deleteParam();
			}
			else if(command.equals("upItem"))
			{
				move(true);
			}
			else if(command.equals("downItem"))
			{
				move(false);
			}
		}
	}
}
