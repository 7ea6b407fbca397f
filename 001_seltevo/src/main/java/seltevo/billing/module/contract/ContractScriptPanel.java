/*
 * Shows the scripts attached to one contract in a table, with an inline editor below it that is
 * hidden until a row is opened. setData loads the selectable scripts into the combo box through
 * init, then reloads the contract's rows from the server. newItem and editItem set the shared id
 * field and call startEdit, which either clears the editor or fills it from the server. The OK
 * handler sends id with the edited values, then hides the editor, reloads the table and publishes
 * a contract-tree update event.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ContractScriptPanel extends BGPanel
{
    /**
     * Double-clicking a row opens it in the editor; rows are replaced wholesale on each setData.
     */
    private BGTable table = new BGTable();
    private JPanel editorPanel = new JPanel(new GridBagLayout());
    private BGButtonPanelOkCancel yesNoPanel = new BGButtonPanelOkCancel();

    /**
     * Filled from the server's script list; on save the selected item's object goes out as the
     * script attribute.
     */
    private BGComboBox script_CB = new BGComboBox();
    private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
    private JTextArea comment_TA = new JTextArea();

    public ContractScriptPanel()
    {
    	// A layout failure is only printed, so construction goes on with a possibly incomplete
    	// layout.
    	try
    	{
    		jbInit();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

		table.setHeader(rb_name, moduleDoc, "contract_script");

		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					editItem();
			}
		});

		// Kept hidden until startEdit has filled the fields, so a stale form is never shown.
		editorPanel.setVisible(false);
    }

    private void jbInit() throws Exception
	{
		this.setLayout(new GridBagLayout());
		
		editorPanel.setBorder(new BGTitleBorder(" Редактор "));

		yesNoPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				yesNoPanel_actionPerformed(e);
			}
		});

		comment_TA.setLineWrap(true);
		comment_TA.setRows(6);
		comment_TA.setWrapStyleWord(true);

		JPanel jPanel1 = new JPanel(new GridBagLayout());
		jPanel1.setBorder(new BGTitleBorder(" Комментарий "));
		jPanel1.setMinimumSize(new Dimension(388, 150));
		jPanel1.setPreferredSize(new Dimension(388, 200));

		// The table row has weighty 1.0 and the editor row 0.0, so extra height goes to the table
		// and the editor keeps its preferred height.
		this.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		this.add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	    editorPanel.add(new JLabel("Скрипт:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
	    editorPanel.add(script_CB, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
	    editorPanel.add(periodPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		editorPanel.add(jPanel1, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		jPanel1.add(new JScrollPane(comment_TA), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // The buttons span all three editor columns, under the comment box.
        editorPanel.add(yesNoPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
	}

    /**
     * Called again after every delete and save. If the script list fails to load, init stays false
     * and the contract rows are still requested.
     */
    public void setData()
    {
		// The script list is fetched until it loads once.
		if (!init)
		{
			init();
		}

    	Request req = new Request();
    	req.setModule(module);
    	req.setAction("ContractScriptTable");                       // скрипты по контракту
    	req.setContractID(cid);

    	Document doc = TransferManager.getDocument(req);
        // When the status check fails the method returns early and the table keeps the rows it
        // already had.
        if (!ClientUtils.checkStatus(this, doc)) return;

    	table.updateData(XMLUtils.getNode(doc, "table"));
    }

    /**
     * The list comes from the "script" module, not this panel's module; the flag is set only after
     * the combo box is built, so a failed request is retried on the next setData.
     */
    private void init()
    {
    	Request req = new Request();
    	req.setModule("script");
    	req.setAction("ScriptList");

    	Document doc = TransferManager.getDocument(req);
        if (!ClientUtils.checkStatus(this, doc)) return;

        Element list = XMLUtils.getElement(doc, "list");
        ClientUtils.buildComboBox(script_CB, list, "");
        init = true;
    }

    public void newItem()
    {
    	// "new" is the marker startEdit checks, and it is also sent unchanged as the id attribute
    	// when OK is pressed.
    	id = "new";
    	startEdit();
    }

    public void editItem()
    {
    	String rowId = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");

    	// With no row id the editor and id are left untouched.
    	if (rowId == null) return;

    	id = rowId;
    	startEdit();
    }

    public void deleteItem()
    {
    	String rowId = ClientUtils.getRowID(this, table, "Выберите строку для удаления");

    	if (rowId == null)	return;

    	if (JOptionPane.showConfirmDialog(this, "Удалить строку?", "Удаление", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;

	    Request req = new Request();
	    req.setModule(module);
	    req.setAction("DeleteContractScript");
	    req.setAttribute("id", rowId);

	    Document doc = TransferManager.getDocument(req);
        if (!ClientUtils.checkStatus(this, doc)) return;

        // Hides the editor only if it holds the deleted row, so OK cannot resend that id; an
        // editor holding another row stays open.
        if (rowId.equals(id)) editorPanel.setVisible(false);
        setData();
    }

    /**
     * Expects id to be set already: either "new" or a row id from editItem.
     */
    private void startEdit()
    {
    	if (id.equals("new"))
    	{
    		// The combo box is empty when the script list never loaded, and selecting index 0 then
    		// would fail.
    		if (script_CB.getItemCount() > 0)
    			script_CB.setSelectedIndex(0);
    		periodPanel.setDateString1("");
    		periodPanel.setDateString2("");
    		comment_TA.setText("");
    	}
    	else
    	{
	    	Request req = new Request();
	    	req.setModule(module);
	    	req.setAction("GetContractScript");
	    	req.setAttribute("id", id);

	    	Document doc = TransferManager.getDocument(req);
	        // If the load fails, the editor is closed, so no stale values can be saved.
	        if (ClientUtils.checkStatus(this, doc))
	        {
		        // Despite the variable name this is the contract_script element; its date1, date2,
		        // script and comment attributes fill the editor.
		        Element tariffGroup = XMLUtils.getElement(doc, "contract_script");
		        periodPanel.setDateString1(tariffGroup.getAttribute("date1"));
		        periodPanel.setDateString2(tariffGroup.getAttribute("date2"));
		        ClientUtils.setComboBoxSelection(script_CB, tariffGroup.getAttribute("script"));
		        comment_TA.setText(tariffGroup.getAttribute("comment"));
	        }
	        else
	        {
	        	editorPanel.setVisible(false);
	        	return;
	        }
    	}

    	editorPanel.setVisible(true);
    }

	// обработчик кнопок Ок/отмена
	public void yesNoPanel_actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if (command.equals("cancel"))
		{
			editorPanel.setVisible(false);
			return;
		}
		else if (command.equals("ok"))
		{
			// The contract id goes with every save; id decides whether the server receives "new"
			// or an existing row id.
			Request req = new Request();
	    	req.setModule(module);
	    	req.setContractID(cid);
	    	req.setAttribute("id", id);
			req.setAction("UpdateContractScript");

			ComboBoxItem scriptItem = (ComboBoxItem) script_CB.getSelectedItem();
			// A null selection happens when the combo box is empty, so nothing is sent.
			if (scriptItem == null)
			{
				JOptionPane.showMessageDialog(this, "Не указан скрипт!", "Ошибка", JOptionPane.ERROR_MESSAGE);
				return;
			}
			req.setAttribute("script", scriptItem.getObject());

			String date1 = periodPanel.getDateString1();
			String date2 = periodPanel.getDateString2();
			// Only the start date is required; date2 is passed on even when empty.
			if (Utils.isEmptyString(date1))
			{
				JOptionPane.showMessageDialog(this, "Не указана начальная дата периода!", "Ошибка", JOptionPane.ERROR_MESSAGE);
				return;
			}
			req.setAttribute("date1", date1);
			req.setAttribute("date2", date2);
			req.setAttribute("comment", comment_TA.getText());

			Document xmlDoc = TransferManager.getDocument(req);
			// On failure the editor stays open with the entered values so the user can retry.
			if (!ClientUtils.checkStatus(this, xmlDoc)) return;

			editorPanel.setVisible(false);
			setData();
            // Published only after a successful save, carrying the module id and contract id.
            EventBus.publish(new UpdateContractTreeEvent(mid, cid));
		}
	}
}
