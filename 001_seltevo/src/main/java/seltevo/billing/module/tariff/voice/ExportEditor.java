/*
 * Exports code entries from the panel's tree to a file the user picks. The user can export the
 * whole set or only the subnodes of the tree node currently selected. OK checks that a file is
 * chosen and, in subnode mode, that a node is selected, then calls panel.saveToFile with the file
 * and a prefix (null for everything). The editor hides on Cancel or when saveToFile returns true,
 * and stays open otherwise.
 */
package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.tariff.voice.table.CodeNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ExportEditor extends JPanel {
    private ServiceConfigGeographicCode    panel;

    /**
     * The two options are in one ButtonGroup, so exactly one is selected, with "all" selected at
     * start.
     */
    private JRadioButton    exportAll=new JRadioButton("Экспортировать все"),
                    exportSub=new JRadioButton("Подузлы выбранного узла");
    private BGSelectFilePanel    file=new BGSelectFilePanel();

    public ExportEditor(ServiceConfigGeographicCode p){
        super();
        panel=p;
        jbInit();
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        ButtonGroup        typeGroup=new ButtonGroup();
        typeGroup.add(exportAll);
        typeGroup.add(exportSub);

        exportAll.setSelected(true);

        BGButtonPanelOkCancel    okCancel=new BGButtonPanelOkCancel();

        add(exportAll, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0), 0, 0));
        add(exportSub, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0), 0, 0));
        // The strut has weightx 1 and takes the extra width, so the radio buttons keep their
        // natural size on the left.
        add(Box.createHorizontalStrut(2), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));

        add(file, new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5), 0, 0));
        add(okCancel, new GridBagConstraints(0, 3, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 5, 5), 0, 0));

        okCancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
    }

    /**
     * Only shows the panel. The chosen mode and file are kept from the previous use.
     */
    public void startEdit(){
        setVisible(true);
    }

    private void stopEdit(boolean flag){
        if(flag){
            File    fileExport=file.getSelectedFile();
            if(fileExport==null){
                JOptionPane.showMessageDialog(this, "Выберите файл!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Null stands for the whole tree; otherwise the selected node's prefix limits the
            // export.
            String    prefix=null;
            if(exportSub.isSelected()){
                // Получаем выбранный узел; если узел не выбран, выходим
                TreePath    path=panel.getTree().getTree().getSelectionPath();
                // Subnode mode with no tree selection shows an error and keeps the editor open.
                if(path==null){
                    JOptionPane.showMessageDialog(this, "Не выбран узел!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                CodeNode    node=(CodeNode)path.getLastPathComponent();
                prefix=node.prefix;
            }

            // A false result returns before hiding, so the user can change the file or mode and
            // try again.
            if(!panel.saveToFile(fileExport, prefix)){
                return;
            }
        }

        setVisible(false);
    }
}
