/*
 * A tab panel for the contract module that puts the deletion rule editor and the archive viewer on
 * two tabs. The constructor sets the parent frame and module, builds the layout, sets up both
 * child panels for the same frame, and loads the editor's data at once.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Панель настройки условий удаления договоров
 */
public class DeleteContractManager extends BGTabPanel {
    JTabbedPane jTabbedPane1 = new JTabbedPane();
    DeleteContractEditor deleteEditor = new DeleteContractEditor();
    DeleteContractViewer deleteViewer = new DeleteContractViewer();

    /**
     * Конструктор
     *
     * @param frame фрейм
     */
    public DeleteContractManager(JFrame frame) {
        super("DeleteContractEditor", "Менеджер договоров");
        parentFrame = frame;
        module = "contract";
        // Call frame's initialization method
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // setData right after init loads both rule tables and the group list as the manager is
        // built; the viewer gets no data call here.
        deleteEditor.init(frame, "contract", 0);
        deleteEditor.setData();

        deleteViewer.init(frame, "contract", 0);

        // Tabs are added last, after both panels are set up, so the first tab is the rule editor.
        jTabbedPane1.add("Правила удаления", deleteEditor);
        jTabbedPane1.add("Управление архивом", deleteViewer);
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        this.add(jTabbedPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
}
