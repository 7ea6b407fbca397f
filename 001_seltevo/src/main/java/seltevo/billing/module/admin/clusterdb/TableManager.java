/*
 * Lists the table-distribution records of one module chosen from a combo box and hosts a
 * TableEditor below the list for adding and changing them. Choosing a module, hiding the editor
 * and a successful delete each call setData, which reloads the table with ClusterTableList for the
 * selected module. newItem and editItem (also reached by double-clicking a row) set the record id
 * and hand the module id, name and record id to the editor before it loads. The module list is
 * fetched once from the service module on the first setData, and a "[kernel]" entry with id "0" is
 * appended to it.
 */
package seltevo.billing.module.admin.clusterdb;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор распределения таблиц.
 */
public class TableManager extends BGPanel
{

	/**
	 * Record being edited: "0" for a new one, otherwise the id of the row picked in the table;
	 * passed to the editor as its id.
	 */
	private String clustertableID;
	/**
	 * Re-read from the combo box on each setData and startEdit, so it follows the current
	 * selection.
	 */
	private String currentmoduleID;
	private JPanel dbtSelectedModulePanel = new JPanel();
	private JComboBox dbtSelectedModule = new JComboBox();
	private BGTable table = new BGTable();
	private TableEditor editor = new TableEditor();

	public TableManager()
	{
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		table.setHeader(rb_name, moduleDoc, "clustertable");
		// The editor appears only through startEdit.
		editor.setVisible(false);
	}

	private void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());
		editor.setBorder(new BGTitleBorder("Редактор"));
		JScrollPane tableScroll = new JScrollPane();
		tableScroll.setViewportView(table);
		dbtSelectedModulePanel.setLayout(new GridBagLayout());
		dbtSelectedModulePanel.setBorder(new BGTitleBorder(" Модуль "));
		dbtSelectedModulePanel.add(new JLabel("Название:"),
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		dbtSelectedModulePanel.add(dbtSelectedModule,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		add(dbtSelectedModulePanel,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.NORTH,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(tableScroll,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// The editor row has no vertical weight, so the table takes any extra height.
		add(editor,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		table.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2) {
					editItem();
				}
			}
		});
		// Hiding the editor, on cancel or after a successful save, reloads the list so saved
		// changes show up.
		editor.addComponentListener(new ComponentAdapter() {

			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		});
		dbtSelectedModule.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ev)
			{
				// Only SELECTED events reload, so the DESELECTED event from the same change does
				// not send a second request.
				if(ev.getStateChange() == ItemEvent.SELECTED) {
					setData();
				}
			}
		});
	}

	public void setData()
	{
		if(!init) {
			init = true;
			// The module combo box stays empty until this first call fills it.
			init();
		}
		currentmoduleID = ClientUtils.getIDFromComboBox(dbtSelectedModule);
		Request request = new Request();
		request.setModule(module);
		request.setAction("ClusterTableList");
		request.setAttribute("currentModuleId", currentmoduleID);
		Document doc = TransferManager.getDocument(request);
		if(ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(this, doc)) {
			table.updateData(XMLUtils.getNode(doc, "table"));
		}
	}

	private void init()
	{
		//Заполнение списка модулями
		Request req = new Request();
		req.setModule("service");
		req.setAction("Modules");

		Document doc = TransferManager.getDocument(req);

		// If the status check fails, the combo keeps its existing model, and the "[kernel]" item
		// is still appended, so it may be the only choice.
		if(ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(this, doc)) {
			Element list = XMLUtils.getElement(doc, "modules");
			if(list.getChildNodes().getLength() > 0) {
				dbtSelectedModule.setModel(ClientUtils.buildComboBox(list, ""));
			}
		}
		// Added after the server's modules, so it is always the last entry.
		ComboBoxItem comboBoxItem = new ComboBoxItem("0", "[kernel]");
		((DefaultComboBoxModel)dbtSelectedModule.getModel()).addElement(comboBoxItem);
	}

	public void newItem()
	{
		// TableEditor treats "0" as a new record: it clears the period and sends "0" as the id
		// with ClusterTableUpdate.
		clustertableID = "0";
		startEdit();
	}

	public void editItem()
	{
		clustertableID = ClientUtils.getRowID(this, table, "Выберите <объект> для редактирования");
		// A null id ends here without opening the editor.
		if(clustertableID == null) {
			return;
		}
		startEdit();
	}

	public void deleteItem()
	{
		// Only the row id is sent, not the module. The list reloads only after confirmation and a
		// successful server status.
		String id = ClientUtils.getRowID(this, table, "Выберите <объект> для удаления");
		if(id != null &&
			JOptionPane.showConfirmDialog(this, "Удалить <объект>?", "Удаеление",
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			Request request = new Request();
			request.setModule(module);
			request.setAction("ClusterTableDelete");
			request.setAttribute("id", id);
			if(ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(this, TransferManager.getDocument(request))) {
				setData();
			}
		}
	}

	/**
	 * Order matters: module id, name and record id must be on the editor before editor.setData
	 * sends them, and showing it comes last so the loaded values are visible.
	 */
	private void startEdit()
	{
		currentmoduleID = ClientUtils.getIDFromComboBox(dbtSelectedModule);
		editor.setCurrentmoduleID(currentmoduleID);
		// The name shown in the editor is the selected combo item's text.
		editor.setCurrentmoduleName(dbtSelectedModule.getSelectedItem().toString());
		editor.setID(clustertableID);
		editor.setData();
		editor.setVisible(true);
	}

	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
		// The editor gets the same arguments, so its requests go to the same module as this
		// panel's.
		editor.init(frame, module, mid);
	}
}
