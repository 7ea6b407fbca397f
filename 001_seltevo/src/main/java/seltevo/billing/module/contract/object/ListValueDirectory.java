/*
 * Edits the values belonging to each parameter listed by ListParamList. The top list shows the
 * parameters, and choosing one fills the bottom list with its values from ListValueList. A hidden
 * inline editor row, with a text field and OK/Cancel buttons, is opened by the new and edit
 * commands or by a double click; OK sends ListValueUpdate and then reloads the values. The
 * inherited id field carries the value being edited from actionPerformed to stopValueEdit, and
 * reloading the values always hides the editor.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Справочник "Список параметров-значений"
 */
public class ListValueDirectory extends BGPanel implements ActionListener {

    private JList paramList = new JList();
    private JList valuesList = new JList();
    /**
     * Holds the title of the value being created or edited; actionPerformed fills it before
     * showing the editor.
     */
    private BGTextField valueTitle_TF = new BGTextField();
    /**
     * Inline edit row under the values list; it is visible only between a new or edit command and
     * OK, Cancel or a reload of the values.
     */
    private JPanel editor = new JPanel(new GridBagLayout());

    public ListValueDirectory() {
        jbInit();
        // The editor starts hidden until a new or edit command opens it.
        editor.setVisible(false);
        ClientUtils.addShowCodeListener(valuesList);
    }

    private void jbInit() {
        this.setLayout(new GridBagLayout());
        JSplitPane mainSplit = new JSplitPane();
        mainSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mainSplit.setDividerSize(4);
        mainSplit.setDividerLocation(500);

        JPanel paramViewer = new JPanel(new GridBagLayout());
        this.add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        mainSplit.setTopComponent(new JScrollPane(paramList));
        mainSplit.setBottomComponent(paramViewer);

        DialogToolBar toolBar = new DialogToolBar();
        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[] {"newItem", "editItem", "deleteItem"});
        toolBar.setFloatable(false);
        toolBar.setOrientation(DialogToolBar.VERTICAL);
        paramViewer.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        paramViewer.add(new JScrollPane(valuesList), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        paramViewer.add(editor, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        editor.add(new JLabel("Параметр: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        editor.add(valueTitle_TF, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 10), 0, 0));
        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        editor.add(okCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        // OK saves, and any command other than ok is treated as cancel.
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopValueEdit(e.getActionCommand().equals("ok"));
            }
        });

        // Pressing the mouse reloads the values even when the same parameter is clicked again, a
        // case the selection listener below does not report.
        paramList.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showValues();
            }
        });
        // A change made with the keyboard shows the values of the newly chosen parameter too.
        paramList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) showValues();
            }
        });
        // A double click reuses the editItem branch, so its check for a selected value applies
        // too.
        valuesList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) actionPerformed(new ActionEvent(this, 0, "editItem"));
            }
        });
    }

    /**
     * Reloads only the parameter list; the values list keeps its contents until showValues runs.
     */
    public void setData() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("ListParamList");
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(paramList, XMLUtils.getElement(doc, "list"));
    }

    /**
     * With no parameter selected, the values list is left as it is. In every case the editor is
     * hidden, which drops any unsaved edit.
     */
    private void showValues() {
        String id = ClientUtils.getIDFromList(paramList);
        if (id != null) {
            Request req = new Request();
            req.setModule(module);
            req.setAction("ListValueList");
            req.setAttribute("param_id", id);
            Document doc = getDocument(req);
            ClientUtils.buildList(valuesList, XMLUtils.getElement(doc, "list"));
        }
        editor.setVisible(false);
    }

    private void startValueEdit() {
        editor.setVisible(true);
    }

    /**
     * The value id comes from the id field set by actionPerformed: 0 for a new value, or the
     * selected value's id for an edit. A missing parameter or a blank title shows an error and
     * keeps the editor open. After a successful save the editor closes and the values reload; a
     * failed status leaves the editor open with its text.
     */
    private void stopValueEdit(boolean save) {
        if (save) {
            String paramId = ClientUtils.getIDFromList(paramList);
            String id = this.id;
            String title = valueTitle_TF.getText();
            if (paramId == null) {
                JOptionPane.showMessageDialog(this, "Выберите параметр!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (Utils.isBlankString(title)) {
                JOptionPane.showMessageDialog(this, "Введите значение!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request req = new Request();
            req.setModule(module);
            req.setAction("ListValueUpdate");
            req.setAttribute("param_id", paramId);
            req.setAttribute("id", id);
            req.setAttribute("title", title);
            if(ClientUtils.checkStatus(this, getDocument(req))) {
                editor.setVisible(false);
                showValues();
            }
        } else editor.setVisible(false);
    }

    /**
     * Deletes by value id alone, after confirmation; with nothing selected it does nothing and
     * shows no message.
     */
    private void deleteValue() {
        String id = ClientUtils.getIDFromList(valuesList);
        if (id != null && JOptionPane.showConfirmDialog(this, "Удалить значение?",
                "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Request req = new Request();
            req.setModule(module);
            req.setAction("ListValueDelete");
            req.setAttribute("id", id);
            if (ClientUtils.checkStatus(this, getDocument(req))) showValues();
        }
    }

    /*  Local Action */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        ListItem li;
        if (command != null) {
            if (command.equals("newItem")) {
                // A new value starts with id 0 and an empty title.
                id = "0"; valueTitle_TF.setText(""); startValueEdit();
            }
            if (command.equals("editItem")) {
                // Editing copies the selected value's id and text into the editor; without a
                // selection an error is shown and the editor stays as it was.
                li = (ListItem)valuesList.getSelectedValue();
                if (li == null) {JOptionPane.showMessageDialog(this, "Выберите значение!", "Ошибка", JOptionPane.ERROR_MESSAGE); return;}
                id = (String)li.getAttribute("id"); valueTitle_TF.setText(li.getText()); startValueEdit();
            }
            else if (command.equals("deleteItem")) deleteValue();
        }
    }
}
