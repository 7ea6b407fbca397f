/*
 * Swing panel for listing, creating, editing and deleting time types through the tariff module's
 * TimeType actions. setData fills the type list. newItem or editItem set id and call startEdit,
 * which shows an editor with a title field and a list of TimeLimitPeriods. On OK, stopEdit joins
 * the periods into one '#'-separated data string and sends TimeTypeUpdate. A period is edited by
 * swapping its component into the editor's card layout and swapping back when the component hides
 * itself.
 */
package seltevo.billing.module.tariff.directory;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.util.TimeLimitPeriods;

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
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class TimeTypesEditor extends BGPanel {
    private static final String module = "tariff";
    private JList typeList = new JList();
    /**
     * Card layout with a "list" card for the type form and an "edit" card that exists only while
     * one period is being edited.
     */
    private CardLayout editorLayout = new CardLayout();
    private JPanel editor = new JPanel(editorLayout);
    private BGTextField titleTf = new BGTextField();
    /**
     * Holds TimeLimitPeriods objects; their order is the order of segments in the saved data
     * string.
     */
    private DefaultListModel periodListModel = new DefaultListModel();
    private JList periodList = new JList(periodListModel);

    public TimeTypesEditor() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The editor stays hidden until a new or existing type is opened for editing.
        editor.setVisible(false);
    }

    /**
     * Puts the type list above the editor panel. Inside the editor, the title row spans the top,
     * the period toolbar and period list share the middle row, and OK/Cancel spans the bottom.
     */
    private void jbInit() {
        setLayout(new GridBagLayout());

        JScrollPane listScroll = new JScrollPane(typeList);
        add(listScroll, new GridBagConstraints(0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        editor.setBorder(new BGTitleBorder(" Редактор "));
        add(editor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane limitsScroll = new JScrollPane(periodList);
        JPanel editorListPanel = new JPanel(new GridBagLayout());
        editorListPanel.add(limitsScroll, new GridBagConstraints(1, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        DialogToolBar toolBar = new DialogToolBar();
        // The newItem, deleteItem and editItem commands handled by toolBarAction act on periods,
        // while the public methods with the same names act on time types.
        toolBar.setDefaultButtons(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toolBarAction(e);
            }
        });
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setToolBar(new String[]{"newItem", "deleteItem", "editItem"});
        editorListPanel.add(toolBar, new GridBagConstraints(0, 1, 1, 1,
                0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel titlePanel = new JPanel(new GridBagLayout());
        titlePanel.add(new JLabel("Название:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        titlePanel.add(titleTf,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        editorListPanel.add(titlePanel, new GridBagConstraints(0, 0, 2, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        editorListPanel.add(okCancel, new GridBagConstraints(0, 2, 2, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        editor.add(editorListPanel, "list");

        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK and Cancel both end the edit, and only the "ok" command saves.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });

        // A double-click opens the selected period, the same as the toolbar's edit command.
        periodList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editSelectedTl();
                }
            }
        });

        // A double-click on a type opens it as editItem does.
        typeList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });
    }

    /**
     * Rebuilds the type list from the list element of the TimeTypeList reply; it is called again
     * after each successful delete or save.
     */
    public void setData() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("TimeTypeList");
        Document doc = getDocument(req);
        ClientUtils.buildList(typeList, XMLUtils.getElement(doc, "list"));
    }

    /**
     * For "new", clears the form without contacting the server; otherwise it loads the title and
     * period data for id through TimeTypeGet.
     */
    private void startEdit() {
        if (id.equals("new")) {
            titleTf.setText("");
            periodListModel.clear();
        } else {
            Request req = new Request();
            req.setModule(module);
            req.setAction("TimeTypeGet");
            req.setAttribute("id", id);

            Document doc = getDocument(req);
            // If the status check fails, the editor is hidden, so no stale values can be saved.
            if (ClientUtils.checkStatus(this, doc)) {
                Element type = XMLUtils.getElement(doc, "type");
                titleTf.setText(type.getAttribute("title"));
                loadData(type.getAttribute("data"));
            } else {
                editor.setVisible(false);
                return;
            }
        }
        editor.setVisible(true);
    }

    /**
     * Builds one TimeLimitPeriods per '#'-separated segment; e.g. "a#b" gives two entries, and
     * because StringTokenizer skips empty tokens "a##b" also gives two, while an empty string
     * gives none.
     */
    private void loadData(String data) {
        periodListModel.clear();
        StringTokenizer st = new StringTokenizer(data, "#");
        while (st.hasMoreTokens()) {
            TimeLimitPeriods limit = new TimeLimitPeriods();
            limit.setData(st.nextToken());
            periodListModel.addElement(limit);
        }
    }

    public void deleteItem() {
        id = ClientUtils.getIDFromList(typeList);
        if (Utils.isBlankString(id)) {
            JOptionPane.showMessageDialog(this, "Выберите строку!",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        } else {
            if (JOptionPane.showConfirmDialog(this, "Удалить тип времени?", "Удаление",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                Request req = new Request();
                req.setModule(module);
                req.setAction("TimeTypeDelete");
                req.setAttribute("id", id);
                // The type list is reloaded only when the server reports success.
                if (ClientUtils.checkStatus(this, getDocument(req))) {
                    setData();
                }
            }
        }
    }

    public void editItem() {
        id = ClientUtils.getIDFromList(typeList);
        if (Utils.isBlankString(id)) {
            JOptionPane.showMessageDialog(this, "Выберите строку!",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        } else {
            startEdit();
        }
    }

    public void newItem() {
        // The server receives id "new" on save, which marks the type as not yet stored.
        id = "new";
        startEdit();
    }

    private void stopEdit(boolean save) {
        if (save) {
            String title = titleTf.getText();
            // Saving with a blank title is refused and the editor stays open.
            if (Utils.isBlankString(title)) {
                JOptionPane.showMessageDialog(this, "Введите название",
                        "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            StringBuilder data = new StringBuilder(200);
            int size = periodListModel.getSize();
            for (int i = 0; i < size; i++) {
                TimeLimitPeriods limits = (TimeLimitPeriods) periodListModel.get(i);
                // '#' goes only between segments, matching loadData: periods with data x and y
                // give "x#y".
                if (data.length() != 0) data.append("#");
                data.append(limits.getData());
            }
            Request req = new Request();
            req.setModule(module);
            req.setAction("TimeTypeUpdate");
            req.setAttribute("id", id);
            req.setAttribute("title", title);
            req.setAttribute("data", data.toString());
            // On a failed status the editor stays open with the values entered.
            if (ClientUtils.checkStatus(this, getDocument(req))) {
                editor.setVisible(false);
                setData();
            }

        } else {
            editor.setVisible(false);
        }
    }

    private void toolBarAction(ActionEvent e) {
        String command = e.getActionCommand();
        if (command != null) {
            if (command.equals("newItem")) {
                // The new empty period joins the list first and is then opened in the edit card.
                TimeLimitPeriods period = new TimeLimitPeriods();
                periodListModel.addElement(period);
                editTimeLimitPeriods(period);
            } else if (command.equals("editItem")) {
                editSelectedTl();
            } else if (command.equals("deleteItem")) {
                // Removes the period only from the local list; the server sees the change at the
                // next save.
                int pos = periodList.getSelectedIndex();
                if (pos >= 0) {
                    periodListModel.remove(pos);
                }
            }
        }

    }

    private void editSelectedTl() {
        TimeLimitPeriods period = (TimeLimitPeriods) periodList.getSelectedValue();
        if (period != null) {
            editTimeLimitPeriods(period);
        }
    }

    /**
     * Adds the period component as the "edit" card and shows it. The one-shot listener removes the
     * card and shows "list" again once the component is hidden, so each edit attaches its own
     * listener and then detaches it.
     */
    private void editTimeLimitPeriods(TimeLimitPeriods period) {
        period.startEdit();
        editor.add(period, "edit");
        editorLayout.show(editor, "edit");
        period.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                e.getComponent().removeComponentListener(this);
                editor.remove(e.getComponent());
                editorLayout.show(editor, "list");
            }
        });
    }

}
