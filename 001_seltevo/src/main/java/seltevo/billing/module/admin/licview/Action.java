package seltevo.billing.module.admin.licview;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class Action implements BillingAction {

    /**
     * Выполнить действие: добавить вкладку "Просмотр лицензий"
     *
     * @param parent - родительское окно
     * @param command - событие, нажатое в меню
     */
    @Override
    public void doAction(JFrame parent, String command) {
        // A new LicViewAgent is built on every menu action, and its constructor requests the
        // license data from the server each time.
        ShellFrame.getFrame().getTabbedPane().addTab(new LicViewAgent(parent));
    }
}
