/*
 * Shows the current contract's personal tariffs in a table, with an inline editor below it and a
 * second card that holds a tariff tree. The CardLayout switches between the "table" and "tree"
 * cards. setData, newItem, editItem and deleteItem do nothing unless the table card is visible.
 * Editing runs in two steps that share the inherited id field: startEdit fills the editor, either
 * blank for id "0" or from a GetPersonalTariff request. stopEdit then validates the fields, sends
 * UpdatePersonalTariff and reloads the table. Every request except GetPersonalTariff also carries
 * the inherited contract id cid.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.tariff.TariffTree;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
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

public class ContractPersonalTariff extends BGPanel {

    /**
     * Module name set on every request this panel sends.
     */
    private String module = "contract.tariff";

    /**
     * Swaps the whole panel between the table card and the tree card, so only one is visible at a
     * time.
     */
    private CardLayout cardLayout = new CardLayout();
    private BGTable table = new BGTable();
    private TariffTree tariffTree = new TariffTree();
        
    private JPanel tablePanel = new JPanel(new GridBagLayout());
    private JPanel treePanel = new JPanel(new GridBagLayout());
    
    private BGTextField title_TF = new BGTextField();
    private BGControlPanelDateNoB date1 = new BGControlPanelDateNoB();
    private BGControlPanelDateNoB date2 = new BGControlPanelDateNoB();
    private IntTextField posTf = new IntTextField();
    /**
     * Shares grid row 1 of tablePanel with the open-tree button. The component listener in jbInit
     * hides that button while the editor is visible, so only one of them occupies the row.
     */
    private JPanel editor = new JPanel(new GridBagLayout());

    /**
     * If jbInit throws, the exception is only printed. The header is still set from rb_name and
     * moduleDoc, and the editor still starts hidden.
     */
    public ContractPersonalTariff() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        table.setHeader(rb_name, moduleDoc, "personal_tariff");
        editor.setVisible(false);
    }

    private void jbInit() throws Exception {
        this.setLayout(cardLayout);
        this.add(tablePanel, "table");
        this.add(treePanel, "tree");
        
        JButton showTree = new JButton("Открыть дерево");
                
        tablePanel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        tablePanel.add(showTree, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        
        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        editor.setBorder(new BGTitleBorder("Редактор"));
        editor.add(new JLabel("Позиция: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        editor.add(posTf, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        editor.add(new JLabel("Название: "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        editor.add(title_TF, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        editor.add(new JLabel(" с "), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        editor.add(date1, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        editor.add(new JLabel(" по "), new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        editor.add(date2, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));                
        editor.add(okCancel, new GridBagConstraints(0, 1, 8, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        // Same gridy (1) as the showTree button; the two are kept apart by visibility, not by
        // position.
        tablePanel.add(editor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        // Only the action command "ok" saves. Any other command from the button panel just hides
        // the editor.
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
        
        JButton showTable = new JButton("Закрыть дерево");
                        
        treePanel.add(tariffTree.getViewable(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        treePanel.add(showTable, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        
        showTable.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openTable();
            }
        });
        showTree.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openTree();
            }
        });
        
        cardLayout.show(this, "table");
        
        // Keeps the open-tree button hidden while the editor is shown, so a tree cannot be opened
        // mid-edit.
        editor.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                showTree.setVisible(false);
            }
            @Override
            public void componentHidden(ComponentEvent e) {
                showTree.setVisible(true);                
            }
        });
        // A double click on a row opens it in the editor, the same as calling editItem.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2)
                    editItem();                
            }            
        });
    }

    @Override
    public void setData() {
        // The reload is skipped while the tree card is shown. In that state tablePanel is not
        // visible, so no request is sent.
        if(tablePanel.isVisible())
        {
            Request request = new Request();
            request.setModule(module);
            request.setAction("PersonalTariffTable");
            request.setContractID(cid);
            Document doc = getDocument(request);
            if(ClientUtils.checkStatus(this, doc))
            {
                // The response's "table" node replaces the table contents.
                table.updateData(XMLUtils.getNode(doc, "table"));
            }
        }        
    }

    @Override
    public void newItem() {
        if(tablePanel.isVisible())
        {
            // Id "0" marks a new record. startEdit clears the fields, and stopEdit sends "0" as
            // the id of UpdatePersonalTariff.
            id = "0";
            startEdit();
        }        
    }

    @Override
    public void editItem() {        
        if(tablePanel.isVisible()) 
        {
            // A null id means no row was obtained, and the editor stays closed.
            id = ClientUtils.getRowID(this, table, "Выберите строку!");
            if(id!=null)
            {
                startEdit();            
            }
        }
    }
    
    @Override
    public void deleteItem() {
        if(tablePanel.isVisible()) {
            id = ClientUtils.getRowID(this, table, "Выберите строку!");
        
            // Because of short-circuiting, the confirmation dialog appears only when a row id was
            // found. Any answer except Yes does nothing.
            if(id != null && JOptionPane.showConfirmDialog(this, "Удалить персональный тариф?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                Request req = new Request();
                req.setModule(module);
                req.setAction("DeletePersonalTariff");
                req.setAttribute("id", id);
                req.setContractID(cid);
                if(ClientUtils.checkStatus(this, getDocument(req)))
                {
                    // After a successful delete the table is reloaded. An UpdateContractTreeEvent
                    // carrying 0 and cid is then published on the EventBus for its subscribers.
                    setData();
                    EventBus.publish(new UpdateContractTreeEvent(0, cid));
                }
            }
        }
    }
    
    private void startEdit() {
        // A new record starts from empty title, position and dates.
        if (id.equals("0")) {
            title_TF.setText("");
            posTf.setText("");
            date1.setDateString("");
            date2.setDateString("");
        } else {
            // The existing record is fetched by id alone; this request sets no contract id.
            Request req = new Request();
            req.setModule(module);
            req.setAction("GetPersonalTariff");
            req.setAttribute("id", id);
            Document doc = getDocument(req);
            // If the status check fails, the fields keep whatever they held before, yet the editor
            // is still shown below.
            if (ClientUtils.checkStatus(this, doc)) {
                Element tariff = XMLUtils.getElement(doc, "tariff");
                title_TF.setText(tariff.getAttribute("title"));
                date1.setDateString(tariff.getAttribute("date1"));
                date2.setDateString(tariff.getAttribute("date2"));
                posTf.setText(tariff.getAttribute("pos"));                
            }
        }
        editor.setVisible(true);        
    }
    
    private void stopEdit(boolean save) {
        if(save) {
            String title = title_TF.getText();
            // A blank title stops the save with an error dialog. Nothing is sent and the editor
            // stays open.
            if(Utils.isBlankString(title)) {
                JOptionPane.showMessageDialog(this, "Введите название тарифа!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            } else {                
                Request req = new Request();
                req.setModule(module);
                req.setAttribute("id", id);
                req.setContractID(cid);
                req.setAction("UpdatePersonalTariff");
                req.setAttribute("title", title);
                // The start date is required, but the end date may be empty and is sent as an
                // empty string. Returning here leaves the editor open with its values, so the user
                // can add the date and press OK again.
                if(date1.getDateString().isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Укажите начало периода!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                    return;
                } 
                req.setAttribute("date1", date1.getDateString());
                req.setAttribute("date2", date2.getDateString());
                // The position is sent as the raw field text, which may be empty.
                req.setAttribute("pos", posTf.getText());
                
                if(ClientUtils.checkStatus(this, getDocument(req)))
                {
                    // The editor closes only after the server accepts the update; on failure it
                    // stays open for correction.
                    editor.setVisible(false);
                    setData();                    
                }
            }
        } else {
            editor.setVisible(false);
        }
    }

    private void openTree() {
        // Reads the selected row's "tree_id" column rather than its id. The value is then passed
        // to Utils.parseInt with 0 as the fallback argument.
        String treeId = ClientUtils.getRowID(this, table, "Выберите строку!", "tree_id");
        if(treeId != null) {
            // The tree is initialised before the card switches, so it already shows the selected
            // row's tree when it appears.
            tariffTree.init(this, Utils.parseInt(treeId, 0));
            cardLayout.show(this, "tree");
        }
    }
    
    private void openTable() {
        // Only switches the card back. The table is not reloaded, so it shows the data from before
        // the tree was opened.
        cardLayout.show(this, "table");
    }

}
