/*
 * Lists cluster databases in a table with a DBEditor panel below it. setData fetches the whole
 * list with a ClusterDBList request and fills the table from its "table" node, with no paging.
 * New, edit and delete act on an ID: "0" for new, the selected row's ID otherwise. startEdit fills
 * the editor and shows it, and hiding the editor again reloads the list.
 */
package seltevo.billing.module.admin.clusterdb;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class DBManager
	extends BGPanel
{
	/**
	 * ID passed to the editor. "0" makes DBEditor start with a blank form.
	 */
	private String clusterdbID;
	private BGTable table = new BGTable();
	private DBEditor editor = new DBEditor();

	public DBManager()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		table.setHeader(rb_name, moduleDoc, "clusterdb");
		editor.setVisible(false);
	}

	private void jbInit() throws Exception
	{
		editor.setBorder(new BGTitleBorder("Редактор"));

		setLayout(new GridBagLayout());
		add(new JScrollPane(table),		new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
																		GridBagConstraints.BOTH,
																		new Insets(5, 5, 5, 5), 0, 0));

		add(editor, new GridBagConstraints(0, 1, 1, 1, 1, 0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 0), 0, 0));

		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
					editItem();
			}
		});

		// Hiding the editor, after cancel or a successful save, reloads the list so the changes
		// appear.
		editor.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		});
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("ClusterDBList");

		Document doc = TransferManager.getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
			table.updateData(XMLUtils.getNode(doc, "table"));
	}

	@Override
	public void newItem()
	{
		clusterdbID = "0";
		startEdit();
	}

	@Override
	public void editItem()
	{
		// A null ID means no row was chosen, so the editor is not opened.
		clusterdbID = ClientUtils.getRowID(this, table, "Выберите <объект> для редактирования");
		if(clusterdbID == null)
			return;
		startEdit();
	}

	@Override
	public void deleteItem()
	{
		String id = ClientUtils.getRowID(this, table, "Выберите <объект> для удаления");
		if(id == null)
			return;

		// Any answer but Yes cancels. The delete request is sent only after confirmation, and the
		// list reloads only when the server reports success.
		if(JOptionPane.showConfirmDialog(this, "Удалить <объект>?", "Удаеление",
		JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		Request request = new Request();
		request.setModule(module);
		request.setAction("ClusterDBDelete");
		request.setAttribute("id", id);
		if(ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
			setData();
	}

	private void startEdit()
	{
		// The ID must be set before editor.setData so that the right entry is loaded, or a blank
		// form for "0".
		editor.setID(clusterdbID);
		editor.setData();
		editor.setVisible(true);
	}

	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
		// The editor gets the same frame, module and mid so its requests go to the same module.
		editor.init(frame, module, mid);
	}
}
