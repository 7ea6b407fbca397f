/*
 * Lists a contract's dispatch entries and edits them in a pane whose content is an editor class
 * chosen at run time. Adding takes two OK presses: newItem shows a ContractDispatchAddEditor, the
 * first OK reads its chosen class, type and module id and swaps in that editor with id "-1", and
 * the next OK asks the editor to save through stopEdit. Opening an existing row builds the editor
 * named in its clientClassName column. Which step OK performs depends on which of addDispatchPanel
 * and currentViewPanel is set.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ContractSubPanelDispatch extends ContractSubPanel
{
	private BGTable table = new BGTable();
	private BGPanel panelEditor = new BGPanel();
	private BGPanel panelEditorView = new BGPanel();

	/**
	 * Set by showEditor; addDispatchPanel is non-null only while the add step is on screen.
	 */
	ContractDispatchBaseEditor currentViewPanel = null;
	ContractDispatchAddEditor addDispatchPanel = null;

	public ContractSubPanelDispatch()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		table.setHeader(rb_name, moduleDoc, "dispatch");
	}

	private void jbInit() throws Exception
	{
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		this.setLayout(new GridBagLayout());
		JScrollPane jScrollPane1 = new JScrollPane();
		// Table (gridy 1) and editor (gridy 2) both have weighty 1.0, so they share extra height
		// while the editor is visible.
		this.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jScrollPane1.setViewportView(table);
		panelEditor.setLayout(new GridBagLayout());
		panelEditor.setVisible(false);
		panelEditor.setBorder(new BGTitleBorder(" Редактор "));
		panelEditor.add(panelEditorView, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	    panelEditorView.setLayout(new BorderLayout());
        panelEditor.add(okCancel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		this.add(panelEditor, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		table.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				table_mouseClicked(e);
			}
		});
		okCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
                boolean save = e.getActionCommand().equals("ok");

                if (save)
                {
                    // The add step is checked first, so after newItem an OK always advances to the
                    // real editor even if an older editor is still held.
                    if (addDispatchPanel != null)
                    {
                        String clientClassName = addDispatchPanel.getClientClassName();
                        String dispatchType = addDispatchPanel.getDispatchType();
                        int dispatchTypeId = addDispatchPanel.getDispatchTypeId();
                        int dispatchMid = addDispatchPanel.getDispatchMid();

                        // "-1" is the id passed to a new dispatch editor.
                        showEditor(clientClassName, "-1", dispatchMid, dispatchType, dispatchTypeId);
                        addDispatchPanel = null;

                        return;
                    }
                    else if (currentViewPanel != null)
                    {
                        // The editor stays open when stopEdit returns false, so the user can
                        // correct and press OK again.
                        if (currentViewPanel.stopEdit(save))
                        {
                            panelEditor.setVisible(false);
                            setData();
                        }
                    }

                    return;
                }

                // Cancel hides the pane and drops the add step but leaves currentViewPanel set.
                panelEditor.setVisible(false);
                addDispatchPanel = null;
			}
		});
	}

	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("ContractDispatch");
		request.setContractID(cid);

		setDocument(getDocument(request));
	}

	public void setDocument(Document doc)
	{
		// On a failed status the table keeps its previous rows.
		if (!ClientUtils.checkStatus(this, doc)) return;
		Node node = XMLUtils.getNode(doc, "table");
		table.updateData(node);
	}

	private void table_mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2)
			editItem();
	}

	public void editItem()
	{
		int index = table.getSelectedRow();
		if (index == -1)
		{
			JOptionPane.showMessageDialog(parentFrame, "Выберите строку", "Сообщение", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String className = table.getColumnValueString(index, "clientClassName");
		// A row without a class name cannot be opened, since showEditor instantiates the class
		// named there.
		if (className != null && !className.equals(""))
		{
		    int mid = Utils.parseInt(table.getColumnValueString(index, "mid"));
		    // Existing rows pass a null type and -1 type id; only the add step supplies them.
		    showEditor(className, table.getColumnValueString(index, "id"), mid, null, -1);
		}
		else
			JOptionPane.showMessageDialog(parentFrame, "Класс не найден!", "Сообщение", JOptionPane.ERROR_MESSAGE);
	}

    private void showEditor(String clientClassName, String id, int mid, String dispatchType, int dispatchTypeId)
    {
	    // The new editor gets id, module id, type and contract before init and setData are called
	    // on it.
	    currentViewPanel = Utils.newInstance(clientClassName, ContractDispatchBaseEditor.class);
	    currentViewPanel.setID(id);
	    currentViewPanel.setMid(mid);
        currentViewPanel.setType(dispatchType, dispatchTypeId);
	    currentViewPanel.setContractId(cid);
	    currentViewPanel.init(parentFrame, clientClassName, 0);
	    currentViewPanel.setData();

	    // The pane is hidden while its content is swapped, then shown and invalidated so the
	    // layout is recomputed.
	    panelEditor.setVisible(false);
	    panelEditorView.removeAll();
	    panelEditorView.add(currentViewPanel);
	    // Clearing the add step makes the next OK go to stopEdit on this editor.
	    addDispatchPanel = null;
	    panelEditor.setVisible(true);
	    panelEditorView.invalidate();
    }

	/**
	 * Удаление диспетчеризации
	 */
	public void deleteItem()
	{
		// The selected row id is kept in the inherited id field; a null means nothing was
		// selected.
		id = ClientUtils.getRowID(this, table, "Выберите строку!");

		if (id == null)
			return;

		if (JOptionPane.showConfirmDialog(this, "Удалить строку?", "Удаление", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		Request req = new Request();
		req.setModule(module);
		req.setAction("ContractDispatchDelete");
		req.setContractID(cid);
		req.setAttribute("id", id);
		Document doc = getDocument(req);
		if(!ClientUtils.checkStatus(this, doc)) return;
		setData();
	}

    public void newItem()
    {
        // The previous editor is removed from view but currentViewPanel is not cleared; the add
        // step still wins on OK.
        panelEditor.setVisible(false);
        panelEditorView.removeAll();

        addDispatchPanel = new ContractDispatchAddEditor();
        addDispatchPanel.setContractId(cid);
        addDispatchPanel.setData();
        panelEditorView.add(addDispatchPanel);

        panelEditor.setVisible(true);
    }
}
