/*
 * Tab wrapper that places one EditorModuleAndService in the centre and forwards the tab's data,
 * new, edit and delete commands to it; modules are loaded as soon as the tab is built.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGTabPanel;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Редактор модулей и услуг.
 */
class EditorModuleAndServiceTabPanel extends BGTabPanel {
    private EditorModuleAndService panel;

    public EditorModuleAndServiceTabPanel(JFrame frame) {
        super("servicesAndModuleEditor", "Редактор модулей и услуг");

        init(frame, "kernel", 0);
        this.rb_name = ClientUtils.getRBName(this);

        setLayout(new BorderLayout());
        panel = new EditorModuleAndService();
        add(panel, BorderLayout.CENTER);

        // Runs after panel has been assigned, since setData dereferences it.
        setData();
    }

    @Override
    public void setData() {
        panel.setData();
    }

    @Override
    public void deleteItem() {
        panel.deleteItem();
    }

    @Override
    public void editItem() {
        panel.editItem();
    }

    @Override
    public void newItem() {
        panel.newItem();
    }

}
