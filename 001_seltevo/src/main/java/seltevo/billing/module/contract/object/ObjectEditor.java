/*
 * Tabbed editor for one contract object, with a parameters tab and a modules tab that each load
 * their own data. The frame, module, contract id and object id set on this panel are passed on to
 * both tabs. setData loads only the tab that is selected, and switching tabs loads the newly shown
 * one.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Редактор объекта договора.
 */
public class ObjectEditor extends BGPanel {

    /** Панель с закладками */
    private JTabbedPane tabPanel;
    /** Редактор параметров */
    private ObjectParamEditor paramEditor;
    /** Редактор модулей */
    private ObjectModuleEditor moduleEditor;

    public ObjectEditor() {
        tabPanel = new JTabbedPane();
        paramEditor = new ObjectParamEditor();
        moduleEditor = new ObjectModuleEditor();
        jbInit();
    }

    private void jbInit() {
        tabPanel.add(paramEditor, "Параметры объекта");
        tabPanel.add(moduleEditor, "Модули объекта");
        // Fires on every tab switch, so each visit reloads the newly selected tab.
        tabPanel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                setData();
            }
        });

        setLayout(new GridBagLayout());

        add(tabPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH
                , new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Does nothing until setID has supplied an object id.
     */
    public void setData() {
        if (id != null) getSelectedPanel().setData();
    }

    private BGPanel getSelectedPanel() {
        return (BGPanel) tabPanel.getSelectedComponent();
    }

    public void init(JFrame frame, String module, int mid) {
        super.init(frame, module, mid);
        paramEditor.init(frame, module, mid);
        moduleEditor.init(frame, module, mid);
    }

    public void setContractId(int id) {
        super.setContractId(id);
        paramEditor.setContractId(id);
        moduleEditor.setContractId(id);
    }

    public void setID(String id) {
        super.setID(id);
        paramEditor.setID(id);
        moduleEditor.setID(id);
    }

    /**
     * Only the parameters tab receives the back reference to the contract object list.
     */
    public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
        paramEditor.setContractObjectEditor(contractObjectEditor);
    }
}
