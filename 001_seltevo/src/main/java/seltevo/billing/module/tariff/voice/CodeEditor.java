/*
 * Adds or changes a prefix code node in the tree owned by the ServiceConfigGeographicCode panel.
 * startEdit fills the form: a null node means insert, and a given node means edit with its prefix
 * locked. OK validates the destination, the prefix and the pair of levels, then writes the form
 * into the node and passes it to panel.updateCode. On success a new node is inserted under the
 * parent found from its prefix, then expanded and selected. On failure an edited node gets its
 * earlier values back. The destination combo is loaded from the panel on the first startEdit only,
 * and the "+" button asks the panel to create a destination into that same combo.
 */
package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.tariff.voice.table.CodeModel;
import seltevo.billing.module.tariff.voice.table.CodeNode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class CodeEditor extends JPanel {
    /**
     * The owning panel provides destinations, the code tree and saving. It is used without null
     * checks, so it must be non-null.
     */
    private ServiceConfigGeographicCode    panel = null;

    private IntTextField    codeField = new IntTextField();
    private BGComboBox        destCombo = new BGComboBox();
    private BGTextField        destField = new BGTextField();
    private IntTextField    startLevel = new IntTextField();
    private IntTextField    endLevel = new IntTextField();

    /**
     * Becomes true after the first loadDest, and nothing in this class sets it back, so later
     * startEdit calls reuse the loaded combo.
     */
    private boolean                dirListActual = false;

    // Если задан, то режим корректировки, иначе вставка
    private CodeNode    node = null;

    public CodeEditor(ServiceConfigGeographicCode p){
        super();
        panel=p;
        jbInit();
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        // Both level fields are bounded to 0 to 100.
        startLevel.setMinValue(0);
        startLevel.setMaxValue(100);
        endLevel.setMinValue(0);
        endLevel.setMaxValue(100);

        setBorder(new BGTitleBorder(" Редактор "));

        add(new JLabel("Код:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0), 0, 0));
        add(codeField, new GridBagConstraints(1, 0, 1, 1, 0.3, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));
        add(new JLabel("Нач. уровень:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0), 0, 0));
        add(startLevel, new GridBagConstraints(1, 1, 1, 1, 0.3, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));
        add(new JLabel("Кон. уровень:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0), 0, 0));
        add(endLevel, new GridBagConstraints(1, 2, 1, 1, 0.3, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));


        JButton createDestButton=new JButton("+");
        createDestButton.setMargin(new Insets(2, 5, 2, 5));
        createDestButton.setToolTipText("Создать направление");

        add(new JLabel("Направление:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(destCombo, new GridBagConstraints(3, 0, 2, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(new JLabel("Созд. направление:"), new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0), 0, 0));
        add(destField, new GridBagConstraints(3, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));
        add(createDestButton, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5), 0, 0));

        destCombo.setPreferredSize(new Dimension(300, 24));
        createDestButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                createDest();
            }
        });

        BGButtonPanelOkCancel    okCancel=new BGButtonPanelOkCancel();
        // OK and Cancel span all columns below the form.
        add(okCancel, new GridBagConstraints(0, 3, 6, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 5, 5), 0, 0));
        okCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Any command other than "ok" hides the editor without saving.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
    }

    /**
     * Переход в режим редактирования (currentNode задан) или добавления кода (currentNode равен null).
     */
    public void startEdit(CodeNode currentNode){
        // This reference decides insert versus edit in stopEdit, so it must be set before OK can
        // be pressed.
        node=currentNode;

        // Заносим набор направлений в список
        if(!dirListActual){
            panel.loadDest(destCombo);
            dirListActual=true;
        }

        // Text fields are cleared first so an insert starts blank. The destination combo keeps
        // whatever it last had selected.
        codeField.setText("");
        startLevel.setText("");
        endLevel.setText("");
        codeField.setEnabled(true);

        if(currentNode!=null){
            // When editing, the prefix cannot be changed; only the destination and the levels can.
            codeField.setEnabled(false);
            // Selects the combo item whose destination id matches the node's destId, compared as
            // text.
            ClientUtils.setComboBoxSelection(destCombo, String.valueOf(currentNode.destId));
            startLevel.setText(currentNode.levelStart);
            endLevel.setText(currentNode.levelEnd);
            codeField.setText(currentNode.prefix);
        }

        setVisible(true);
    }

    private void createDest(){
        String    title=destField.getText();
        // A blank title shows an error and creates nothing.
        if(Utils.isBlankString(title)){
            JOptionPane.showMessageDialog(this, "Введите название", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        panel.createDest(title, destCombo);
    }

    private void stopEdit(boolean flag){
        if(flag){
            // Each validation failure returns before setVisible(false), so the editor stays open
            // for correction.
            ComboBoxItem    destCodeItem=(ComboBoxItem)destCombo.getSelectedItem();
            if(destCodeItem==null){
                JOptionPane.showMessageDialog(this, "Выберите направление!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String    code=codeField.getText();
            // The item's object holds the destination id as a string, and its display text becomes
            // the node's dest title.
            int    destId=Utils.parseInt((String)destCodeItem.getObject());
            String    title=destCodeItem.toString();

            if(Utils.isBlankString(code)){
                JOptionPane.showMessageDialog(this, "Не введен префикс", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            //
            //    Запоминаем узел для вставки
            //
            CodeNode    parentNode=null;
            CodeModel    modelSystem=(CodeModel)panel.getTree().getTree().getModel();
            // The parent is looked up only for inserts, and before any node field is changed.
            if(node==null){
                parentNode=((CodeNode)modelSystem.getRoot()).findParentNode(code);
            }

            CodeNode    newNode=node;
            // In edit mode the existing tree node itself is changed, so its values are live before
            // saving and must be rolled back on failure.
            if(newNode==null) newNode=new CodeNode();

            // The XOR rejects the case where exactly one level is filled. Both filled or both
            // blank pass. The check runs before any field is written, so a rejection leaves the
            // node untouched.
            if(Utils.notBlankString(startLevel.getText())^Utils.notBlankString(endLevel.getText())){
                JOptionPane.showMessageDialog(this, "Выберите либо оба уровня либо ни одного!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Copies the current fields so they can be rolled back. For a new node the copy is
            // never used, because rollback needs node to be non-null.
            CodeNode    oldValues=new CodeNode();
            oldValues.prefix=newNode.prefix;
            oldValues.destId=newNode.destId;
            oldValues.dest=newNode.dest;
            oldValues.levelStart=newNode.levelStart;
            oldValues.levelEnd=newNode.levelEnd;
            newNode.prefix=code;
            newNode.destId=destId;
            newNode.dest=title;
            newNode.levelStart=startLevel.getText();
            newNode.levelEnd=endLevel.getText();
            // The tree gets the new node only when updateCode returns true. The editor hides
            // either way, and an edited node gets its previous values back if updateCode fails.
            boolean    saved=panel.updateCode(newNode);
            if(!saved && node!=null){
                node.prefix=oldValues.prefix;
                node.destId=oldValues.destId;
                node.dest=oldValues.dest;
                node.levelStart=oldValues.levelStart;
                node.levelEnd=oldValues.levelEnd;
            }
            if(saved){
                if(node==null){
                    // Вставка в дерево
                    parentNode.insertCodeNode(newNode);
                    //    Разворачиваем дерево и устанавливаем выделение
                    TreePath    path = new TreePath(newNode.getPath());
                    panel.getTree().getTree().expandPath(path);
                    panel.getTree().getTree().setSelectionPath(path);

                    // Перерисовываем дерево
                    panel.getTree().repaint();
                }
            }
            // Refreshes the tree after every OK, including edits and failed saves, so a node's
            // shown values match its fields.
            panel.getTree().updateUI();
        }

        // Reached on Cancel and after every OK that passes validation, whether or not updateCode
        // succeeded.
        setVisible(false);
    }
}
