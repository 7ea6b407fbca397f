/*
 * Provides a panel for managing object types: a table lists the types, and a hidden editor below
 * it opens to create or change one. setData fills the table from the TypeTable action and the
 * module checklist from the service module's Modules action. editItem and newItem put the type id
 * into the id field, which is inherited rather than declared here, and call startEdit, which fills
 * the editor. stopEdit then sends that same id with TypeUpdate. The id "0" marks a new type, so
 * creating and editing use one path, and each successful change reloads the table through setData.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ObjectTypeDirectory
    extends BGPanel
{
    /**
     * Holds the editor form; the constructor hides it, and only startEdit makes it visible again.
     */
    private BGTable table = new BGTable();
    private JPanel editor = new JPanel(new GridBagLayout());
    /**
     * A checklist of modules; its selected values travel as the "mids" attribute in both
     * directions.
     */
    private BGControlPanelListSelect modules = new BGControlPanelListSelect();
    private BGTextField title_TF = new BGTextField();
    private BGTextField macros_TF = new BGTextField();
    private JTextArea comment = new JTextArea();
    private JCheckBox hiddenCB = new JCheckBox("Скрыт");

    public ObjectTypeDirectory()
    {
        jbInit();
        // The table header is built from the inherited rb_name and moduleDoc together with the
        // "object_type" key.
        table.setHeader(rb_name, moduleDoc, "object_type");
        ClientUtils.addShowCodeListener(table);
        editor.setVisible(false);
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());
        // The table has weighty 1 and the editor 0, so the table takes all spare height and the
        // editor keeps only its preferred height under it.
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                           new Insets(5, 5, 5, 5), 0, 0));
        add(editor, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 5, 5, 5), 0, 0));
        editor.setLayout(new GridBagLayout());
        editor.setBorder(new BGTitleBorder(" Редактор "));
        editor.add(new JLabel("Название: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                                    GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0,
                                                                    0));
        editor.add(title_TF,
                   new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 5, 5, 0), 0, 0));
        editor.add(new JLabel("Макрос: "), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                                  GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0,
                                                                  0));
        editor.add(macros_TF,
                   new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 5, 5, 5), 0, 0));
        JPanel panelModules = new JPanel();
        panelModules.setBorder(new TitledBorder("Модули"));
        panelModules.setLayout(new GridBagLayout());
        // With equal minimum and preferred sizes, the module list stays at 200x200 even when the
        // editor row is squeezed.
        modules.setMinimumSize(new Dimension(200, 200));
        modules.setPreferredSize(new Dimension(200, 200));
        panelModules.add(modules,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                new Insets(0, 5, 5, 0), 0, 0));
        JPanel panelComment = new JPanel();
        panelComment.setBorder(new TitledBorder("Комментарий"));
        panelComment.setLayout(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBar(new JScrollBar());
        scrollPane.setViewportView(comment);
        panelComment.add(scrollPane,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                new Insets(0, 5, 5, 0), 0, 0));
        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        JPanel isUsingPanel = new JPanel(new GridBagLayout());

        isUsingPanel.add(hiddenCB,
                         new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        isUsingPanel.add(Box.createHorizontalGlue(),
                         new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        isUsingPanel.add(okCancel,
                         new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                new Insets(0, 5, 5, 0), 0, 0));

        editor.add(panelModules,
                   new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                          new Insets(0, 5, 5, 0), 0, 0));
        editor.add(panelComment,
                   new GridBagConstraints(2, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                          new Insets(0, 5, 5, 0), 0, 0));
        // The bottom row spans all four grid columns; the glue pushes OK/Cancel to the right, away
        // from the hidden checkbox.
        editor.add(isUsingPanel, new GridBagConstraints(0, 3, 4, 1, 1, 0, GridBagConstraints.CENTER,
                                                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        macros_TF.setMinimumSize(new Dimension(200, 24));
        macros_TF.setPreferredSize(new Dimension(200, 24));

        okCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only the "ok" command saves, and any other command closes the editor without
                // sending anything.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click opens the selected row in the editor, the same as the edit
                // action.
                if(e.getClickCount() == 2)
                {
                    editItem();
                }
            }
        });
    }

    /**
     * Sends two requests one after the other, each checked on its own: if the type table fails to
     * load, the module list is still refreshed, and the reverse holds too.
     */
    public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("TypeTable");
        Document doc = getDocument(req);

        if(ClientUtils.checkStatus(this, doc))
            table.updateData(XMLUtils.getElement(doc, "table"));

        req = new Request();
        req.setModule("service");
        req.setAction("Modules");
        doc = getDocument(req);

        if(ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(modules.getList(), XMLUtils.getElement(doc, "modules"));
    }

    public void deleteItem()
    {
        // Returns null when no row is selected; the message passed in is what the user sees in
        // that case.
        String id = ClientUtils.getRowID(this, table, "Выберите строку!");

        // Closing the dialog or answering No leaves the type in place.
        if(id != null)
            if(JOptionPane.showConfirmDialog(this, "Удалить тип?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                Request req = new Request();
    
                req.setModule(module);
                req.setAction("TypeDelete");
                req.setAttribute("id", id);
    
                if(ClientUtils.checkStatus(this, getDocument(req)))
                {
                    // The local id hides the field of the same name, so this.id is the type open
                    // in the editor; deleting that type also closes the editor so its stale data
                    // can't be saved.
                    if(id.equals(this.id))
                        editor.setVisible(false);
                    setData();
                }
            }
    }

    public void editItem()
    {
        // The selected row id is kept in the shared id field, and stopEdit later sends it with
        // TypeUpdate. It changes only when a row was chosen.
        String rowId = ClientUtils.getRowID(this, table, "Выберите строку!");

        if(rowId != null)
        {
            id = rowId;
            startEdit();
        }
    }

    public void newItem()
    {
        // "0" tells startEdit to clear the form instead of loading from the server, and stopEdit
        // then sends id 0 with TypeUpdate.
        id = "0";
        startEdit();
    }

    /**
     * Fills the editor from id, then shows it, so id must be set before the call.
     */
    private void startEdit()
    {
        // новый тип: очищаем поля редактора
        if(id.equals("0"))
        {
            title_TF.setText("");
            macros_TF.setText("");
            modules.setListValues("");
            comment.setText("");
            hiddenCB.setSelected(false);
        }
        else
        {
            Request request = new Request();
            request.setModule(module);
            request.setAction("TypeGet");
            request.setAttribute("id", id);
            Document doc = getDocument(request);

            // If TypeGet fails, the editor is hidden and the method returns before the final
            // setVisible(true), so a form that failed to load is never shown.
            if(ClientUtils.checkStatus(this, doc))
            {
                Element type = XMLUtils.getElement(doc, "type");
                title_TF.setText(type.getAttribute("title"));
                macros_TF.setText(type.getAttribute("macros"));
                modules.setListValues(type.getAttribute("mids"));
                comment.setText(type.getAttribute("comment"));
                // Only the exact value "1" checks the box; an absent attribute reads as an empty
                // string from DOM getAttribute and leaves it unchecked.
                hiddenCB.setSelected("1".equals(type.getAttribute("hidden")));
            }
            else
            {
                editor.setVisible(false);
                return;
            }
        }
        editor.setVisible(true);
    }

    /**
     * save=false only hides the editor. save=true validates the form, sends it and closes the
     * editor only on success, so on failure the user's input stays on screen.
     */
    private void stopEdit(boolean save)
    {
        if(save)
        {
            String title = title_TF.getText();

            // A blank title stops the save with an error dialog and leaves the editor open, so
            // nothing is sent.
            if(Utils.isBlankString(title))
            {
                JOptionPane.showMessageDialog(this, "Введите название!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request request = new Request();

            request.setModule(module);
            request.setAction("TypeUpdate");
            request.setAttribute("id", id);
            request.setAttribute("title", title);
            request.setAttribute("macros", macros_TF.getText());
            // Sends the checked modules in the same form that startEdit reads back from the "mids"
            // attribute.
            request.setAttribute("mids", modules.getListValues());
            request.setAttribute("comment", comment.getText());
            request.setAttribute("hidden", hiddenCB.isSelected());

            if(ClientUtils.checkStatus(getDocument(request)))
            {
                editor.setVisible(false);
                // Reloads the table so that a new or renamed type shows up.
                setData();
            }
        }
        else
        {
            editor.setVisible(false);
        }
    }
}
