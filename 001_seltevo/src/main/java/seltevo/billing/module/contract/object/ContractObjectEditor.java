/*
 * Lists the objects of one contract in a table and lets the user add, clone, delete, reorder and
 * edit them. Each action sends a contract.object request and refreshes the table through setData
 * when the reply status passes. A card layout switches between two cards: the "editor" card, a
 * split pane with the table above an ObjectEditor, and the "type_select" card, where a
 * TypeSelectPanel picks the type of a new object and calls back typeSelected or
 * typeSelectCanceled. The inherited id field holds the object chosen last; every action and
 * openObject share it, and openObject hands it to the ObjectEditor. build creates the child
 * panels, so it must run before init and setContractId.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Объекты договора.
 */
public class ContractObjectEditor extends BGPanel implements ActionListener {

    private static final String module = "contract.object";

    private BGTable table;
    private CardLayout cardLayout;
    private JPanel tablePanel;
    private ObjectEditor objectEditor;
    private TypeSelectPanel typeSelect;
    private DialogToolBar toolBar;

    /**
     * Every child component is created before jbInit lays them out, since jbInit adds them to
     * panels and attaches listeners to them.
     */
    public void build() {
        table = new BGTable();
        cardLayout = new CardLayout();
        tablePanel = new JPanel(new GridBagLayout());
        objectEditor = new ObjectEditor();
        typeSelect = new TypeSelectPanel();
        toolBar = new DialogToolBar();
        jbInit();
        table.setHeader(rb_name, moduleDoc, "contract_object");

        JPopupMenu popupMenu = createPopupMenu(table);
        initTransferContractPopup(popupMenu, table, "MoveObject", "id", "oid");
        cardLayout.show(this, "editor");
    }

    private void jbInit() {
        tablePanel.setBorder(new BGTitleBorder(" Объекты договора "));
        tablePanel.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        tablePanel.add(new JScrollPane(table), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        JSplitPane splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(4);
        splitPane.setTopComponent(tablePanel);
        splitPane.setBottomComponent(objectEditor);
        splitPane.setDividerLocation(155);
        splitPane.setBorder(new EmptyBorder(0,0,0,0));

        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[]{"newItem", "copyItem", "deleteItem", "separator", "upItem", "downItem"});
        toolBar.setFloatable(false);
        toolBar.setOrientation(DialogToolBar.VERTICAL);
        toolBar.compact();

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click loads the clicked row into the editor below. getRowID is given no
                // message here, unlike in the toolbar actions, and openObject does nothing when it
                // yields null.
                id = ClientUtils.getRowID(ContractObjectEditor.this, table, null);
                openObject();
            }
        });

        // "editor" and "type_select" are the card names that every cardLayout.show call in this
        // class uses.
        setLayout(cardLayout);
        add(splitPane, "editor");
        add(typeSelect, "type_select");
    }

    /**
     * Only up and down ordering are handled here; the other toolbar commands go to
     * BGPanel.actionPerformed.
     */
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        if ("upItem".equals(actionCommand)) orderItem(true);
        else if ("downItem".equals(actionCommand)) orderItem(false);
        else super.actionPerformed(e);
    }

    /**
     * Reloads the whole table for the current contract id; on a failed status the table keeps its
     * old rows.
     */
    public void setData() {
        Request req = new Request();
        req.setModule("contract.object");
        req.setContractID(cid);
        req.setAction("ObjectTable");
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc)) table.updateData(XMLUtils.getElement(doc, "table"));
    }

    public void deleteItem() {
        id = ClientUtils.getRowID(this, table, "Выберите объект!", "");
        if(id != null) {
            if(JOptionPane.showConfirmDialog(this,
                    "Удалить объект?"
                    ,"Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                // Both the contract id and the object id are sent, and the table is reloaded only
                // after a successful reply; answering No leaves everything unchanged.
                Request req = new Request();
                req.setModule("contract.object");
                req.setAction("ObjectDelete");
                req.setAttribute("cid", cid);
                req.setAttribute("id", id);
                if(ClientUtils.checkStatus(this, getDocument(req))) setData();
            }
        }
    }

    public void copyItem() {
        id = ClientUtils.getRowID(this, table, "Выберите объект!", "");
        if(id != null) {
            // Only the object id is sent for cloning, with no contract id; the copy shows up after
            // the reload.
            Request req = new Request();
            req.setModule("contract.object");
            req.setAction("ObjectClone");
            req.setAttribute("id", id);
            if(ClientUtils.checkStatus(this, getDocument(req))) setData();
        }
    }

    public void editItem() {
        id = ClientUtils.getRowID(this, table, "Выберите объект!", "");
        if(id != null) openObject();
    }

    /**
     * Switches to the type picker after refreshing its choices; nothing is created until
     * typeSelected runs.
     */
    public void newItem() {
        typeSelect.setData();
        cardLayout.show(this, "type_select");
    }

    public void orderItem(boolean up) {
        id = ClientUtils.getRowID(this, table, "Выберите объект!", "");

        if (id != null) {
            final Request req = new Request();
            req.setModule("contract.object");
            req.setAction("ObjectOrder");
            req.setAttribute("id", id);
            req.setAttribute("up", up ? "1" : "0");

            // The target row is computed before setData reloads the table, then clamped to its
            // bounds. Moving the first row up gives -1, which becomes 0; moving the last of six
            // rows down gives 6, which becomes 5.
            int row_index = table.getSelectedRow() + (up ? -1 : 1);
            if (ClientUtils.checkStatus(this, getDocument(req))) {
                setData();
                // выделение переносится за перемещённой строкой
                // в пределах границ таблицы
                if (row_index < 0) row_index = 0;
                else if (row_index > table.getRowCount() - 1)
                    row_index = table.getRowCount() - 1;

                table.setRowSelectionInterval(row_index, row_index);
            }
        }
    }

    /**
     * The module argument is ignored: this panel and both children are always initialised with
     * contract.object, and both children receive this instance as their callback.
     */
    public void init(JFrame frame, String module, int mid) {
        super.init(frame, "contract.object", mid);
        objectEditor.init(frame, "contract.object", mid);
        objectEditor.setContractObjectEditor(this);
        typeSelect.init(frame, "contract.object", mid);
        typeSelect.setContractObjectEditor(this);
    }

    /**
     * Only the ObjectEditor receives the contract id here; the type picker is not updated.
     */
    public void setContractId(int id) {
        super.setContractId(id);
        objectEditor.setContractId(id);
    }

    /**
     * Shared by the row click, editItem and typeSelected. It does nothing without an id; otherwise
     * it loads the object into the bottom editor and returns to the editor card.
     */
    private void openObject() {
        if (id != null) {
            objectEditor.setID(id);
            objectEditor.setData();
            cardLayout.show(this, "editor");
        }
    }

    /**
     * Called by the type picker. ObjectUpdate is sent with id 0 and the chosen type, and the id
     * read from the reply's root element is opened after the table reloads. On a failed status the
     * picker card stays shown.
     */
    public void typeSelected(String type) {
        Request request = new Request();
        request.setModule("contract.object");
        request.setAction("ObjectUpdate");
        request.setContractID(cid);
        request.setAttribute("id", "0");
        request.setAttribute("type", type);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            id = doc.getDocumentElement().getAttribute("id");
            setData();
            openObject();
            cardLayout.show(this, "editor");
        }
    }

    /**
     * Returns from the picker without sending any request.
     */
    public void typeSelectCanceled() {
        cardLayout.show(this, "editor");
    }
}
