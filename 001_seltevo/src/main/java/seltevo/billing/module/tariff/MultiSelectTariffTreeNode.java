/*
 * Base for tree nodes whose value is a list of directory item ids, picked through a stack of
 * combo-box rows, with an optional OR/AND mode. Subclasses supply the directory name, label, data
 * key and icon. init resolves the directory and builds the editor. loadData rebuilds the rows from
 * the data hash, and serializeData writes them back as a list string under the store key, plus
 * "mode". OK then saves and refreshes the tree, while Cancel reloads the stored data. getView
 * renders the stored ids as an HTML label of directory titles.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.tariff.directory.Directory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public abstract class MultiSelectTariffTreeNode extends DefaultTariffTreeNode {

    private static Icon addIcon = ClientUtils.getIcon("item_add");
    private static Icon deleteIcon = ClientUtils.getIcon("item_delete");

    private JLabel view = new JLabel();

    /**
     * Resolved in init from getDirName; when null, the view shows only the label and mode, with no
     * titles.
     */
    private Directory dir;

    /**
     * Holds one panel per row; editorList keeps the same rows in the order that serializeData
     * reads them.
     */
    private JPanel editorsContainer = new JPanel(new GridBagLayout());
    private List<Editor> editorList = new ArrayList<Editor>();
    private JPanel editor = new JPanel(new GridBagLayout());

    private JRadioButton modeOr;
    private JRadioButton modeAnd;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes) {
        super.init(id, mtree, type, tree, config, parent, nodes);

        dir = getDirManager().getDirectory(getDirName());

        view.setIcon(getIcon());

        // needMode is asked here to decide whether the mode radio buttons are created; loadData
        // and serializeData use those buttons whenever needMode returns true.
        makeEditor();
    }

    /**
     * Hook that defaults to no OR/AND mode; an override returning true adds the radio buttons and
     * a "mode" data entry.
     */
    protected boolean needMode() {
        return false;
    }

    /**
     * Hook that defaults to requiring a value; when true, the last row may be deleted and a lone
     * row holding -1 is saved as an empty list.
     */
    protected boolean canEmpty() {
        return false;
    }

    private void makeEditor() {
        // Grid rows: label at 0, scroll area at 1, mode panel at 3 when present, buttons at 4 with
        // the mode panel or at 3 without it; row 2 stays empty.
        editor.add(new JLabel(getViewLabel()), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        JScrollPane editorsScroll = new JScrollPane(editorsContainer);
        // Fixed at 380x200 with horizontal scrolling off, so extra rows scroll vertically instead
        // of enlarging the panel.
        editorsScroll.setMinimumSize(new Dimension(380, 200));
        editorsScroll.setPreferredSize(new Dimension(380, 200));
        editorsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        editor.add(editorsScroll, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        BGButtonPanelOkCancel yesNoPane = new BGButtonPanelOkCancel();
        if (needMode()) {
            modeOr = new JRadioButton("ИЛИ");
            modeAnd = new JRadioButton("И");
            ButtonGroup group = new ButtonGroup();
            group.add(modeOr);
            group.add(modeAnd);
            JPanel panel = new JPanel();
            panel.add(new JLabel("Режим:"));
            panel.add(modeOr);
            panel.add(modeAnd);

            editor.add(panel, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            editor.add(yesNoPane, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        } else {
            editor.add(yesNoPane, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        yesNoPane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();
                if (command != null) {
                    // OK writes the rows into the data hash, persists it, redraws the tree and
                    // ends editing; saveData must follow serializeData because it stores what
                    // serializeData set.
                    if (command.equals("ok")) {
                        serializeData();
                        saveData();
                        tree.updateTree();
                        tree.getViewableTree().stopEditing();
                    } else if (command.equals("cancel")) {
                        loadData();
                        tree.getViewableTree().stopEditing();
                    }
                }
            }
        });
    }

    protected JPanel getEditorPanel() {
        return editor;
    }

    /**
     * Возвращает объект для редактирования данных узла
     */
    public Component getEditor() {
        return editor;
    }

    /**
     * Возвращает объект для отображения данных узла
     */
    public Component getView() {
        Map<String, String> data = getDataInHash();

        // The stored value is a list string under the subclass's store key, converted by
        // Utils.stringToIntegerList.
        List<Integer> sids = Utils.stringToIntegerList(data.get(getStoreKey()));

        StringBuffer str = new StringBuffer("<html>");
        str.append(getViewLabel());
        if (needMode()) {
            // An absent mode parses as 0, meaning OR; 1 means AND, matching what serializeData
            // writes.
            boolean modeOr = Utils.parseInt(data.get("mode"), 0) == 0;
            str.append("режим ").append(modeOr ? "ИЛИ<br>" : "И<br>");
        }

        if(dir != null){
            for (int sid : sids) {
                String title = dir.getValue(sid);
                str.append("<br>");
                str.append(title);
            }
        }
        view.setText(str.toString());
        return view;
    }

    /**
     * Загружает отображаемые данные в редактор
     */
    protected void loadData() {
        // Old rows are removed before rebuilding; otherwise rows from an earlier edit would pile
        // up.
        editorList.clear();
        editorsContainer.removeAll();

        Map<String, String> data = getDataInHash();

        List<Integer> sids = Utils.stringToIntegerList(data.get(getStoreKey()));
        Editor editor;
        int pos = 0;
        // Rows get positions 0, 1, 2… in stored order; for example, "5,7" gives row 0 selecting 5
        // and row 1 selecting 7.
        for (int sid : sids) {
            editor = new Editor(pos++);
            editor.setService(sid);
            addEditor(editor);
        }
        // An empty stored list still shows one row, so there is somewhere to pick a value.
        if (sids.size() == 0) {
            editor = new Editor(0);
            addEditor(editor);
        }
        if (needMode()) {
            boolean modeOr = Utils.parseInt(data.get("mode"), 0) == 0;
            if (modeOr) this.modeOr.setSelected(true);
            else modeAnd.setSelected(true);
        }
    }

    /**
     * Собирают данные с редактора и сохраняет их
     */
    protected void serializeData() {
        List<Integer> sids = new ArrayList<Integer>();
        // One id per row in list order, including whatever getIdFromDirectoryCombo returns for a
        // row without a choice.
        for (Editor editor : editorList) {
            sids.add(editor.getService());
        }

        // With canEmpty, exactly one row holding -1 becomes an empty list; two rows holding [-1,
        // -1] are kept as they are.
        if (canEmpty() && sids.size() == 1 && sids.contains(-1)) sids.clear();

        Map<String, String> data = new HashMap<String, String>();
        data.put(getStoreKey(), Utils.listToString(sids));
        // "1" when AND is selected, otherwise "0".
        if (needMode())
            data.put("mode", modeAnd.isSelected() ? "1" : "0");
        setDataInHash(data);
    }

    private void addEditor(Editor editor) {
        editorList.add(editor);
        // The row's pos is its grid row, so panels stack by pos; updateUI makes the outer panel
        // lay them out again.
        editorsContainer.add(editor.getPanel(), new GridBagConstraints(0, editor.getPos(), 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.editor.updateUI();
    }

    abstract protected String getDirName();

    abstract protected String getViewLabel();

    abstract protected String getStoreKey();

    abstract protected Icon getIcon();

    /**
     * One combo row with add and delete buttons, acting as the listener for both.
     */
    private class Editor implements ActionListener {
        private JPanel panel = new JPanel();
        private BGComboBox serviceCombo = new BGComboBox();
        private int pos;

        public Editor(int pos) {
            this.pos = pos;

            serviceCombo.setMaximumSize(new Dimension(300, 24));
            serviceCombo.setPreferredSize(new Dimension(300, 24));

            // Every row's combo is filled from the same directory, dir.
            buildDirectoryCombo(dir, serviceCombo);

            JButton addButton = new JButton(addIcon);
            addButton.setToolTipText("Добавить");
            addButton.setActionCommand("add");
            addButton.setMargin(new Insets(2, 2, 2, 2));
            JButton deleteButton = new JButton(deleteIcon);
            deleteButton.setToolTipText("Удалить");
            deleteButton.setActionCommand("delete");
            deleteButton.setMargin(new Insets(2, 2, 2, 2));

            panel.add(serviceCombo);
            panel.add(addButton);
            panel.add(deleteButton);

            addButton.addActionListener(this);
            deleteButton.addActionListener(this);
        }

        public int getPos() {
            return pos;
        }

        public void setService(int sid) {
            setDirectoryItemSelection(serviceCombo, sid);
        }

        public int getService() {
            return getIdFromDirectoryCombo(serviceCombo);
        }

        public JPanel getPanel() {
            return panel;
        }

        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            Editor editor;
            if (command.equals("add")) {
                // The new row goes one past the last row in the list. For example, with rows at 0,
                // 1 and 2 and row 1 deleted, the last pos is 2 and the new row gets 3. Positions
                // are never renumbered, so gaps stay in the grid.
                int pos = 0;
                int size = editorList.size();
                if (size > 0) {
                    editor = editorList.get(size - 1);
                    pos = editor.getPos() + 1;
                }
                editor = new Editor(pos);
                addEditor(editor);
            } else {
                // Any command other than add is a delete. It is refused while this is the only row
                // and canEmpty is false; with canEmpty, the last row can go, leaving an empty
                // list.
                if (editorList.size() <= 1 && !canEmpty()) {
                    JOptionPane.showMessageDialog(panel, "Должно быть хотя бы одно значение", "Удаление невозможно", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                editorList.remove(this);
                editorsContainer.remove(getPanel());
                // Qualified because the local variable editor of type Editor hides the outer panel
                // field.
                MultiSelectTariffTreeNode.this.editor.updateUI();
            }
        }
    }
}
