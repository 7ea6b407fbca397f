/*
 * Lets the user view and edit the tariff plans attached to one entity of a contract, keeping all
 * changes in a local XML tree until updateData sends them to the server. setData loads the rows
 * into currentData, the data element under the table element, and shows them in the table.
 * newItem, editItem, a double-click and deleteItem then change that tree, and each change redraws
 * the table from the data element's parent. startEdit fills the editor from the selected row or
 * from defaults, and stopEdit writes it back; currentId and currentRow carry the edited row
 * between these two calls. updateData first sends a delete for every id gathered in deleted, then
 * an update for every remaining row.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Тарифы сущности договора.
 */
public class EntityTariffsPropertiesPanel
    extends ServicePanel
{
    /**
     * Id of the row being edited or deleted: a server id, "-1" for a row added locally but not yet
     * saved, or "new" while a new row is open in the editor.
     */
    private String currentId;
    
    private BGTable table = new BGTable();
    private JPanel editor = new JPanel(new GridBagLayout());
    private BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
    private BGComboBox serviceCombo = new BGComboBox();
    private BGControlPanelPeriodNoB servicePeriod = new BGControlPanelPeriodNoB();
    private IntTextField colTf = new IntTextField();
    private DialogToolBar toolBar = new DialogToolBar();
    /**
     * Positive server ids of rows removed locally; updateData sends a delete for each and then
     * empties the set.
     */
    private HashSet<String> deleted = new HashSet<String>();
    /**
     * The data element whose row children follow the table rows in order; stopEdit and deleteItem
     * look rows up by table index in its child list.
     */
    private Element currentData;
    /**
     * Table index of the row open in the editor, or -1 for a new row, which stopEdit then appends.
     */
    private int currentRow;
    /**
     * When true the table and all editor controls are disabled, so rows can only be viewed.
     */
    private boolean closedPeriod = false;
    private JCheckBox showUsedOnlyFlag = new JCheckBox("Только используемые");
    private JCheckBox useFilterFlag = new JCheckBox("Фильтр по договору");
    
    
    /**
     * Конструктор
     */
    public EntityTariffsPropertiesPanel()
    {
        jbInit();

        table.setHeader(rb_name, moduleDoc, "entity_tariffs");
        // The editor stays hidden until startEdit opens it.
        editor.setVisible(false);
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());
        toolBar.setDefaultButtons(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent e)
            {
                EntityTariffsPropertiesPanel.this.actionPerformed(e);
            }
        });
        toolBar.setToolBar(new String[] {"newItem", "editItem", "deleteItem"});
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,3,0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        add(editor, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
        editor.setBorder(new BGTitleBorder(" Редактор "));
        
        showUsedOnlyFlag.setSelected(true);
        useFilterFlag.setSelected(true);
        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.add(showUsedOnlyFlag, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));
        checkBoxPanel.add(useFilterFlag, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));
        
        // Toggling either filter reloads the combo's tariff list with the new flags.
        ActionListener al = new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent e)
            {
                getPlans();
            }
        };
        showUsedOnlyFlag.addActionListener(al);
        useFilterFlag.addActionListener(al);
        
        editor.add(checkBoxPanel, new GridBagConstraints(0,0,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE, new Insets(0, 5,5,0), 0, 0));
                
        editor.add(new JLabel("Тариф:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
        editor.add(serviceCombo, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));
        editor.add(new JLabel("Поз.:"), new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
        editor.add(colTf, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
        editor.add(servicePeriod, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
        editor.add(okCancel, new GridBagConstraints(0, 2, 5, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,5), 0, 0));        
        okCancel.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent e)
            {
                // OK saves the editor into the local row; any other command only hides the editor.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent e)
            {
                if(e.getClickCount() == 2)
                {
                    // A double-click edits the selected row the same way editItem does.
                    currentId = ClientUtils.getRowID(table, "id");
                    startEdit();
                }
            }
        });
        
        // Allowed position range is 1 to 1000.
        colTf.setMinValue(1L);
        colTf.setMaxValue(1000L);
    }
    
    @Override
	public void setData()
    {
    	// closedPeriod keeps its previous value when the parameter is absent.
    	if(params.containsKey("closedPeriod"))
    		closedPeriod = (Boolean)params.get("closedPeriod");
    	
    	if(closedPeriod)
    		table.setEnabled(false);
    	else
    		table.setEnabled(true);
    	
        Request req = new Request();
        req.setModule("contract");
        req.setAction("ContractTariffPlans");
        req.setContractID(cid);
        req.setAttribute("entityMid", mid);
        req.setAttribute("entityId", id);
        
        Document doc = getDocument(req);
        if(ClientUtils.checkStatus(this, doc))
        {
            // The table is built from the whole table element, but currentData is then narrowed to
            // its data child, which holds the rows the other methods edit.
            currentData = XMLUtils.selectElement(doc, "//table");
            table.updateData(currentData);
            currentData = XMLUtils.selectElement(doc, "//table/data");
        }    
    }

    @Override
	public void deleteItem()
    {
        currentId = ClientUtils.getRowID(this, table, "Выберите строку!", "id");
        
        if(Utils.notBlankString(currentId) && JOptionPane.showConfirmDialog(this, "Удалить тариф?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            Element row = null;

            // Several locally added rows share "-1", so such a row is taken by its position.
            if("-1".equals(currentId))
                row = (Element)currentData.getChildNodes().item(table.getSelectedRow());

            // For any other id the row is found by matching its id attribute; once a position
            // match was made, the loop finds nothing more.
            for(Element r : XMLUtils.elements(currentData.getChildNodes()))
            {
                if(row == null && currentId.equals(r.getAttribute("id")))
                {
                    row = r;
                    break;
                }
            }            

            if(row != null)
            {
                // Only rows already stored on the server, with a positive id, need a delete
                // request; a "-1" row just leaves the tree.
                if(Utils.parseInt(currentId, -1) > 0)
                	deleted.add(currentId);
                
                currentData.removeChild(row);
            }
            
            editor.setVisible(false);
            // Redraw from the table element, the parent of currentData, as setData did.
            table.updateData(currentData.getParentNode());
        }
    }
    
    @Override
	public void editItem()
    {
        currentId = ClientUtils.getRowID(this, table, "Выберите строку!", "id");  
        
        if(Utils.notBlankString(currentId))
            startEdit();
    }
    
    @Override
	public void newItem()
    {
        currentId = "new";
        startEdit();
    }
    
    private void getPlans()
    {
        Request req = new Request();
        req.setModule("contract");
        req.setAction("ContractTariffPlan");
        // The current id ("new" or a row id) is sent with the two filter flags as 1 or 0, so the
        // server can choose which plans to list.
        req.setAttribute("id", currentId);
        req.setAttribute("showUsed", showUsedOnlyFlag.isSelected() ? 1 : 0);
        req.setAttribute("useFilter", useFilterFlag.isSelected() ? 1 : 0);
        req.setContractID(cid);
        req.setAttribute("mid", mid);
        Document doc = getDocument(req);
        // The combo is rebuilt only while enabled, so a disabled combo keeps its list and
        // selection.
        if(ClientUtils.checkStatus(this, doc) && serviceCombo.isEnabled())
           ClientUtils.buildComboBox(serviceCombo, XMLUtils.getElement(doc, "tariffPlans"), "");
    }
    
    private void startEdit()
    {
        if(Utils.notBlankString(currentId))
        {
        	// getPlans fills only an enabled combo, and editing an existing row leaves it disabled.
        	serviceCombo.setEnabled(true);
        	// A "-1" row has no server id, so its plan list is not reloaded and the combo keeps
        	// its last contents.
        	if(currentId.equals("new") || Utils.parseInt(currentId, -1) > 0)
        		getPlans();
        	
            // Only a new row may choose its tariff; an existing row keeps its plan.
            serviceCombo.setEnabled(currentId.equals("new"));
            
            if(currentId.equals("new"))
            {
                // -1 makes stopEdit append a fresh row element.
                currentRow = -1;

                if(serviceCombo.getItemCount() > 0)
                    serviceCombo.setSelectedIndex(0);
                
                servicePeriod.setDateCalendar1(new GregorianCalendar());
                colTf.setText("0");
            } else {
                // For an existing row, the fields are copied from the selected table row's date1,
                // date2, pos and tpid columns.
                currentRow = table.getSelectedRow();
                currentId = ClientUtils.getRowID(table, "id");
                String date1 = ClientUtils.getRowID(table, "date1");
                String date2 = ClientUtils.getRowID(table, "date2");
                String pos =  ClientUtils.getRowID(table, "pos");
                String tpid = ClientUtils.getRowID(table, "tpid");
                colTf.setText(pos);
                servicePeriod.setDateString1(date1);
                servicePeriod.setDateString2(date2);
                ClientUtils.setComboBoxSelection(serviceCombo, tpid);
            }
            // In a closed period every editor control and the OK button are disabled; otherwise
            // all are enabled and the combo is again limited to new rows.
            if(closedPeriod)
            	enableComponents(false);
            else
            {
            	enableComponents(true);
            	serviceCombo.setEnabled(currentId.equals("new"));
            }
            
            editor.setVisible(true);
        }
    }
    
    private void stopEdit(boolean save)
    {
        if(save)
        {
            ComboBoxItem item = (ComboBoxItem)serviceCombo.getSelectedItem();
            
            // A missing selection or the item whose object is "0" means no tariff was chosen; the
            // editor then stays open.
            if(item == null || ((String)item.getObject()).equals("0"))
            {
                JOptionPane.showMessageDialog(this, "Выберите тариф", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            String tpid = item.getObject().toString();
            String pos = colTf.getText();
            String title = item.toString();

            // A blank position is stored as "0".
            if(Utils.isBlankString(pos))
                pos ="0";
            
            Element row = null;

            // For an edited row, the element at the same index as its table row is reused; an
            // index past the end gives null, and a new row is appended instead.
            if(currentRow >= 0)
                row = (Element)currentData.getChildNodes().item(currentRow);
            
            if(row == null)
            {
                row = currentData.getOwnerDocument().createElement("row");
                currentData.appendChild(row);
            }
            
            // A new row is marked "-1" so updateData later sends it as "new"; repeated additions
            // share that id.
            if("new".equals(currentId))
                currentId = "-1";

            row.setAttribute("id", currentId);
            row.setAttribute("tpid", tpid);
            row.setAttribute("pos", pos);
            row.setAttribute("date1", servicePeriod.getDateString1());
            row.setAttribute("date2", servicePeriod.getDateString2());
            // period joins the two date strings with a hyphen for display; for example, date1 A
            // and date2 B give "A-B".
            row.setAttribute("period", servicePeriod.getDateString1() + '-' + servicePeriod.getDateString2());
            row.setAttribute("title", title);
            editor.setVisible(false);
            table.updateData(currentData.getParentNode());
        }
        else
            editor.setVisible(false);
    }
    
    @Override
	public boolean updateData()
    {
    	// The entity id is read again from params before it is sent with each request.
    	id = (String)params.get("id");

    	// The loop variable shadows the id field, so the entity id is taken as this.id.
    	for (String id : deleted)
        {
            Request req = new Request();
            req.setModule("contract");
            req.setAction("DeleteContractTariffPlan");
            req.setContractID(cid);
            req.setAttribute("entityMid", mid);
            req.setAttribute("entityId", this.id);
            req.setAttribute("id", id);
            // On the first failed delete the contract tree is refreshed and the remaining deletes
            // are skipped; the set is cleared either way.
            if(!ClientUtils.checkStatus(parentFrame, getDocument(req)))
            {
                EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                break;
            }
        }
        	
    	deleted.clear();

        // Every remaining row is sent, changed or not; "-1" rows go as "new" so the server creates
        // them.
        for(Element e : XMLUtils.elements(currentData.getChildNodes()))
        {
            Request req = new Request();
            req.setModule("contract");
            req.setAction("UpdateContractTariffPlan");
            req.setContractID(cid);
            req.setAttribute("entityMid", mid);
            req.setAttribute("entityId", this.id);

            String id = e.getAttribute("id");
            if ("-1".equals(id)) id = "new";
            req.setAttribute("id", id);

            req.setAttribute("tpid", e.getAttribute("tpid"));
            req.setAttribute("pos", e.getAttribute("pos"));
            req.setAttribute("date1", e.getAttribute("date1"));
            req.setAttribute("date2", e.getAttribute("date2"));
            req.setAttribute("comment", e.getAttribute("comment"));
            // A failed update likewise refreshes the tree and stops the remaining updates.
            if(!ClientUtils.checkStatus(parentFrame, getDocument(req)))
            {
                EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                break;
            }
        }
        
        // The result is true even when a request failed.
        return true;
    }
    
    /**
     * Turns the filter boxes, tariff combo, position field, period and OK button on or off
     * together; Cancel is left as it is.
     */
    private void enableComponents(boolean isEnable) {
    	showUsedOnlyFlag.setEnabled(isEnable);
        useFilterFlag.setEnabled(isEnable);
        serviceCombo.setEnabled(isEnable);
        colTf.setEnabled(isEnable);
        servicePeriod.setEnabled(isEnable);
        okCancel.getButtonOk().setEnabled(isEnable);
    }
}
