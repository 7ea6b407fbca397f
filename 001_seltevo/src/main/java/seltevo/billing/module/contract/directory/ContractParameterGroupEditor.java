/*
 * Edits contract parameter groups: the upper table lists groups, and the hidden lower editor shows
 * the group name and a table of parameters whose column 1 is a Boolean membership flag. The fields
 * gid and mode are the shared state sent with every directory request. Clicking a group sets gid
 * and reloads that group's parameters, and newItem resets gid to "0" and clears every flag. OK
 * sends the parameter codes and flags as two parallel comma lists with the name, then hides the
 * editor and reloads.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ContractParameterGroupEditor extends BGPanel{

    /**
     * Code of the group being edited; set from the clicked group row, and reset to "0" by newItem.
     */
    private String gid = "0";
    /**
     * Constant directory mode sent with the list and delete requests.
     */
    private String mode = "4";
    private JPanel editorPanel = new JPanel();
    private BGTable groupTable = new BGTable();
    private BGTable linkTable = new BGTable();
    private BGTextField groupName = new BGTextField();

    public ContractParameterGroupEditor() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        linkTable.setHeader("seltevo.billing.module.contract.directory.setup","2");
        groupTable.setHeader("seltevo.billing.module.contract.directory.setup","3");
        // The editor stays hidden until a group row is clicked or newItem runs.
        editorPanel.setVisible(false);
    }

    private void jbInit() throws Exception {
        BGButtonPanelRestoreOkCancelHelp bGControlPanel_021 = new BGButtonPanelRestoreOkCancelHelp();
        JPanel jPanel1 = new JPanel(new GridBagLayout());
        jPanel1.setBorder(new BGTitleBorder(" Группы параметров "));

        jPanel1.add(new JScrollPane(groupTable),new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
        editorPanel.setBorder(new BGTitleBorder(" Параметры "));
        editorPanel.setLayout(new GridBagLayout());
        JPanel namePanel = new JPanel(new GridBagLayout());
        namePanel.add(groupName,new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
        namePanel.setBorder(new BGTitleBorder("Название группы"));
        editorPanel.add(namePanel,new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
        editorPanel.add(new JScrollPane(linkTable),new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
        editorPanel.add(bGControlPanel_021,new GridBagConstraints(0,2,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,10,10,10),0,0));
        setLayout(new GridBagLayout());
        setVisible(true);
        // Each section gets weighty 0.5, so extra height is split evenly between the list and the
        // editor.
        add(jPanel1,new GridBagConstraints(0,0,1,1,1.0,0.5,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
        add(editorPanel,new GridBagConstraints(0,1,1,1,1.0,0.5,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));

        // Any click, not only a double-click, loads the clicked group.
        groupTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                groupTableValueChanged();
            }
        });
        linkTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                linkTableMouseClicked(e);
            }
        });
        bGControlPanel_021.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                bGControlPanel_02_actionPerformed(e);
            }
        });
    }
    /**
     * Reloads only the parameter table and the name for the current gid, leaving groupTable and
     * its selection untouched.
     */
    private void updateTable(){
        Request request = new Request();
        request.setModule(module);
        request.setAction("ListDirectory");
        request.setAttribute("mode", mode);
        request.setAttribute("id", gid);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            // If the reply is rejected, the parameter table and the name keep their previous
            // contents.
            linkTable.updateData(XMLUtils.selectNode(doc, "//table2"));
            Element title = XMLUtils.selectElement(doc, "//title");
            if(title != null)
                groupName.setText(title.getAttribute("title"));
        }
    }

    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ListDirectory");
        request.setAttribute("mode", mode);
        request.setAttribute("id", gid);
        Document doc = getDocument(request);
        // Refreshes both tables and the name in one request; linkTable reflects whatever gid was
        // last set.
        if (ClientUtils.checkStatus(doc))
            setDocument(doc);
    }

    public void setDocument(Document doc) {
        Element title = XMLUtils.selectElement(doc, "//title");
        // The title element is optional; when it is absent, the name field keeps its previous
        // text.
        if(title != null)
            groupName.setText(title.getAttribute("title"));
        groupTable.updateData(XMLUtils.selectNode(doc, "//table"));
        linkTable.updateData(XMLUtils.selectNode(doc, "//table2"));
    }

    public void deleteItem(){

        // Only OK proceeds; Cancel or closing the dialog sends nothing.
        if(JOptionPane.showConfirmDialog(this, 
                "Вы уверены, что хотите удалить группу параметров?", "Подтверждение", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION){

            Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteDirectoryItem");
            request.setAttribute("mode", mode);
            request.setAttribute("id", gid);
            // Sent through the static TransferManager.getDocument rather than the inherited
            // getDocument.
            Document doc = TransferManager.getDocument(request);
            if (ClientUtils.checkStatus(doc)) {
                editorPanel.setVisible(false);
                setData();
            }
        }
    }
    public void newItem(){
        // gid "0" replaces the previously selected code, so a following OK sends "0" as gid.
        gid = "0";
        groupName.setText("Новая группа");
        DefaultTableModel model = (DefaultTableModel)linkTable.getModel();
        // Keeps the parameter rows from the last load and clears the column 1 flag on each one;
        // the cast requires linkTable's model to be a DefaultTableModel.
        for (int i = 0; i < model.getRowCount(); i++) {
            model.setValueAt(false, i, 1);
        }
        editorPanel.setVisible(true);
    }
    private void groupTableValueChanged() {

        ListSelectionModel selectModel = groupTable.getSelectionModel();

        // The minimum selection index is -1 when nothing is selected, and that hides the editor.
        int row = selectModel.getMinSelectionIndex();

        if(row >= 0){
            DefaultTableModel model = (DefaultTableModel)groupTable.getModel();
            // Column 0 of the group table must hold the code as a String for this cast.
            gid = (String) model.getValueAt(row, 0);
            updateTable();
            editorPanel.setVisible(true);
        } else
            editorPanel.setVisible(false);
    }

    private void linkTableMouseClicked(MouseEvent e) {
        // A double-click fires twice: the first event, with count 1, toggles the flag, and the
        // second, with count 2, is ignored. So the net effect is one toggle; for example, true
        // becomes false.
        if(e.getClickCount() == 1 && linkTable.getSelectedRow() >= 0){
            int row_index = linkTable.getSelectedRow();
            Boolean used = (Boolean) linkTable.getModel().getValueAt(row_index, 1);
            Boolean ex = new Boolean(!used.booleanValue());
            linkTable.getModel().setValueAt(ex, row_index, 1);
        }
    }

    private void bGControlPanel_02_actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        if ("reset".equals(actionCommand))
            setData();
        else if("ok".equals(actionCommand)){
            StringBuffer buf_en = new StringBuffer();
            StringBuffer buf_pid = new StringBuffer();

            // Both lists are built in the same row order, so their i-th entries match. For
            // example, codes 5 and 9 with flags true and false give buf_pid "5,9" and buf_en
            // "1,0". An empty table gives two empty lists.
            for (int i = 0; i < linkTable.getRowCount(); i++) {
                Boolean used = (Boolean) linkTable.getModel().getValueAt(i, 1);

                // A separator is added only when an entry already exists, so neither list starts
                // or ends with a comma.
                if (buf_en.length() > 0)
                    buf_en.append(",");
                buf_en.append(used.booleanValue() ? "1" : "0");

                if (buf_pid.length() > 0)
                    buf_pid.append(",");
                buf_pid.append(linkTable.getModel().getValueAt(i, 0));
            }
            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdateContractParamGroup");
            request.setAttribute("gid",gid);
            request.setAttribute("buf_pid",buf_pid);
            request.setAttribute("buf_en",buf_en);
            request.setAttribute("name",groupName.getText().trim());
            Document doc = getDocument(request);
            if (ClientUtils.checkStatus(this, doc)) {
                editorPanel.setVisible(false);
                setData();
            }

        } else if ("cancel".equals(actionCommand)){
            // Cancel also reloads, which discards flag toggles and name edits in the shown group.
            editorPanel.setVisible(false);
            setData();
        } else if ("help".equals(actionCommand))
            openHelp(this.getClass().getName());
    }
}
