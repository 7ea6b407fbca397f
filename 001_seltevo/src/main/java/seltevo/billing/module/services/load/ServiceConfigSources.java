/*
 * Panel that lists the load module's sources in a table and lets the user add, edit or delete them
 * through an editor placed under the table. A "SourceInfo" request fills the table. New and edit
 * pass the module id and a row id to the editor and show it. When the editor is hidden again, the
 * table is reloaded so saved changes appear. Deletion asks for confirmation, sends "DeleteSource"
 * and reloads the same way.
 */
package seltevo.billing.module.services.load;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ServiceConfigSources extends ServiceConfigTabbedPanel {
	private SourceEditor sourceEditor = new SourceEditor();
	private BGTable table = new BGTable();
	
	public ServiceConfigSources() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		table.setHeader(rb_name, "source");
	}
	
	private void jbInit() throws Exception {
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				table_mouseClicked(e);
			}
		});
		// The editor starts hidden and appears only from newItem or editItem, so its hide event is
		// the single trigger for the refresh below.
		sourceEditor.setVisible(false);
		sourceEditor.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				editor_componentHidden(e);
			}
		});
		setLayout(new GridBagLayout());
		// The table row gets all vertical weight (weighty 1) and stretches with the panel, while
		// the editor row has weighty 0 and keeps its preferred height.
		add(new JScrollPane(table), 
				new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
						new Insets(5, 5, 5, 5), 0, 0));
		add(sourceEditor, 
				new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
						new Insets(0, 5, 5, 5), 0, 0));
	}
	
	public void setData() {
		Request request = new Request();
		request.setModule("load");
		request.setModuleID(mid);
		request.setAction("SourceInfo");
		setDocument(getDocument(request));
	}
	
	public void setDocument(Document doc) {
		// Rows are replaced only when the reply passes the status check; otherwise the table keeps
		// what it showed before.
		if (ClientUtils.checkStatus(this, doc)) {
			table.updateData(XMLUtils.getNode(doc, "table"));
		}
	}
	
	public void newItem() {
		sourceEditor.init(parentFrame, module, mid);
		sourceEditor.setID("new");
		sourceEditor.setData();
		sourceEditor.setVisible(true);		
	}
	
	
	public void editItem() {
		id = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");
		if (id == null) {
			return;
		}
		sourceEditor.init(parentFrame, module, mid);
		sourceEditor.setID(id);
		sourceEditor.setData();
		sourceEditor.setVisible(true);
	}
	
	public void deleteItem() {
		id = ClientUtils.getRowID(this, table, "Выберите строку для удаления");
		if (id == null) {
			return;
		}
		if (JOptionPane.showConfirmDialog(this, "Удалить источник?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {			
			Request request = new Request();
			request.setModule("load");
			request.setAction("DeleteSource");
			request.setAttribute("id", id);
			request.setModuleID(mid);
			ClientUtils.checkStatus(parentFrame, getDocument(request));
			
			// The table is reloaded after the delete request whatever status the reply carried.
			setData();
		}
	}
	
	private void editor_componentHidden(ComponentEvent e) {
		setData();
	}
}
