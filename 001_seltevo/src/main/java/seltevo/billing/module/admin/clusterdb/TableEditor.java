/*
 * Edits one table-distribution record for a module: the module name, a validity period, a table
 * prefix and a database. A button row drives reset, save, cancel and help. setData asks the server
 * (ClusterTableGet) for the record, and for the database list while buildList is true, then fills
 * the fields and combo boxes. updateData sends the edited values back with ClusterTableUpdate. The
 * owner must set the module id, module name and record id before calling setData, because both
 * requests read them, and the panel hides itself on cancel or after a successful save.
 */
package seltevo.billing.module.admin.clusterdb;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class TableEditor extends BGPanel
{

	private JTextField dbtModuleName = new JTextField();
	private BGControlPanelPeriod dbtPeriod = new BGControlPanelPeriod();
	private JComboBox dbtDatabase = new JComboBox();
	private JPanel infoPanel = new JPanel();
	// Для многократного использования списков выбора
	private boolean buildList = true;
	private JComboBox dbtTablesPrefix = new JComboBox();
	/**
	 * Module the record belongs to. The owner sets it before setData or updateData, and both send
	 * it as currentModuleId.
	 */
	private String currentmoduleID;
	/**
	 * Only shown in the read-only Module field and never sent to the server.
	 */
	private String currentmoduleName;

	public TableEditor()
	{
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out the info panel in column 0 and the period control in column 1 of row 0, with the
	 * button row spanning both columns in row 2.
	 */
	private void jbInit() throws Exception
	{
		BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
		setLayout(new GridBagLayout());
		infoPanel.setLayout(new GridBagLayout());
		infoPanel.setBorder(new BGTitleBorder(" Распределение таблиц "));
		dbtModuleName.setMinimumSize(new Dimension(330, 24));
		dbtModuleName.setPreferredSize(new Dimension(330, 24));
		dbtModuleName.setColumns(30);
		okCancelPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				okCancelPerformed(e);
			}
		});
		add(infoPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(dbtPeriod, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(okCancelPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
			GridBagConstraints.EAST,
			GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
		infoPanel.add(new JLabel("Модуль:"),
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		// The module is chosen by the caller through setCurrentmoduleName, so this field only
		// displays it.
		dbtModuleName.setEditable(false);
		infoPanel.add(dbtModuleName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		infoPanel.add(new JLabel("Таблицы:"),
			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		infoPanel.add(dbtTablesPrefix, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		infoPanel.add(new JLabel("База данных:"),
			new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		infoPanel.add(dbtDatabase,
			new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}

	/**
	 * Dispatches on the button row's action command and ignores any other command; reset reloads
	 * from the server, which discards unsaved edits.
	 */
	private void okCancelPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("reset".equals(actionCommand)) {
			setData();
		} else if("ok".equals(actionCommand)) {
			updateData();
		} else if("cancel".equals(actionCommand)) {
			setVisible(false);
		} else if("help".equals(actionCommand)) {
			openHelp(this.getClass().getName());
		}
	}

	public void setData()
	{
		if(!init) {
			init = true;
			init();
		}
		Request request = new Request();
		request.setModule(module);
		request.setAction("ClusterTableGet");
		request.setAttribute("id", id);
		request.setAttribute("currentModuleId", currentmoduleID);
		//Для многократного использования списков выбора.
		if(buildList) {
			// Once buildList turns false, later calls stop requesting listdb, so the database
			// model built the first time is reused.
			request.setAttribute("listdb", "1");
		}
		Document doc = TransferManager.getDocument(request);
		// If the status check fails, both combo boxes keep their previous models.
		if(ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(this, doc)) {
			Element list = XMLUtils.getElement(doc, "listdb");
			// An empty listdb element leaves the previously built database model in place.
			if(list.getChildNodes().getLength() > 0) {
				dbtDatabase.setModel(ClientUtils.buildComboBox(list, ""));
				buildList = false;
			}
			list = XMLUtils.getElement(doc, "listprefix");
			if(list.getChildNodes().getLength() > 0) {
				dbtTablesPrefix.setModel(ClientUtils.buildComboBox(list, ""));
				buildList = false;
			} else {
				// Unlike the database list, the prefix list is emptied when the server sends none,
				// so updateData will then refuse to save.
				dbtTablesPrefix.removeAllItems();
			}
		}
		// An id of null or "0" means a new record: only the module name and a blank period are
		// set, and the combo boxes keep whatever selection they already had.
		if(id != null && !id.equals("0")) {
			if(ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(this, doc)) {
				Element db = XMLUtils.getElement(doc, "db");
				dbtModuleName.setText(currentmoduleName);
				dbtPeriod.setDateString1(XMLUtils.getAttributeValue(db, "date1", ""));
				dbtPeriod.setDateString2(XMLUtils.getAttributeValue(db, "date2", ""));
				ClientUtils.setComboBoxSelection(dbtDatabase, XMLUtils.getAttributeValue(db, "databaseId", ""));
				ClientUtils.setComboBoxSelection(dbtTablesPrefix, XMLUtils.getAttributeValue(db, "prefix", ""));
			}
		} else {
			dbtModuleName.setText(currentmoduleName);
			dbtPeriod.setDateString1("");
			dbtPeriod.setDateString2("");
		}
	}

	private void init()
	{
	}

	private void updateData()
	{
		// Saving needs a chosen table prefix; with none selected the user gets an error and no
		// request is sent.
		if(dbtTablesPrefix.getSelectedIndex() < 0) {
			JOptionPane.showMessageDialog(this,
				"\"Таблицы\" надо выбрать",
				"Сообщение",
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Sends id "0" for a new record and the existing id otherwise. For each combo the item's
		// object, the server-side id, is sent rather than the shown text.
		Request request = new Request();
		request.setModule(module);
		request.setAction("ClusterTableUpdate");
		request.setAttribute("id", id);
		request.setAttribute("currentModuleId", currentmoduleID);
		request.setAttribute("date1", dbtPeriod.getDateString1());
		request.setAttribute("date2", dbtPeriod.getDateString2());
		request.setAttribute("databaseId",
			(String)((ComboBoxItem)dbtDatabase.getSelectedItem()).getObject());
		request.setAttribute("prefix",
			(String)((ComboBoxItem)dbtTablesPrefix.getSelectedItem()).getObject());
		// The editor hides only when the server reports success; TableManager reacts to that hide
		// by reloading its list.
		if(ru.seltevo.bgbilling.client.util.ClientUtils.checkStatus(this, TransferManager.getDocument(request))) {
			setVisible(false);
		}
	}

	/**
	 * TableManager forwards its own init arguments here, so both panels are set up with the same
	 * frame, module and mid.
	 */
	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
	}

	public void setCurrentmoduleID(String currentmoduleID)
	{
		this.currentmoduleID = currentmoduleID;
	}

	public void setCurrentmoduleName(String currentmoduleName)
	{
		this.currentmoduleName = currentmoduleName;
	}
}
