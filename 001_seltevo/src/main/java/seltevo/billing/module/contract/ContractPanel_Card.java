/*
 * Contract editor panel that shows two child panels as tabs, both built from the same editor:
 * Card2 under "Карточки" at index 0 and Card1 under "Полная карта" at index 1.
 */
package seltevo.billing.module.contract;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Панель редактора договора, содержит в себе вкладки
 * "Карточки" и "Полная карта".
 */
public class ContractPanel_Card extends ContractPanel {

    /**
     * Контейнер с вкладками.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ContractPanel_Card(ContractEditor editor) {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        tabbedPane.add(new ContractPanel_Card2(editor), "Карточки");
        tabbedPane.add(new ContractPanel_Card1(editor), "Полная карта");
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                tabbedPane_stateChanged(e);
            }
        });

        this.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));
    }
    
    /**
     * A tab switch reloads only a tab whose index is above 0, which here is "Полная карта".
     * Selecting the first tab does not refresh it.
     */
    private void tabbedPane_stateChanged(ChangeEvent e) {
        int mode = tabbedPane.getSelectedIndex();
        if (mode > 0) {
            ((ContractPanel)tabbedPane.getComponentAt(mode)).setData();
        }
    }

    /**
     * Reloads whichever tab is currently selected. The cast requires every tab to be a
     * ContractPanel.
     */
    @Override
    public void setData() {
        ((ContractPanel)tabbedPane.getSelectedComponent()).setData();
    }
}
