/*
 * Builds a ServiceConfigModule, initializes it with the frame, "config" and 0, and gives it the
 * tab id and title "config". It then adds the module to ShellFrame's tabbed pane, so each run adds
 * another one.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.services.ServiceConfigModule;

import javax.swing.JFrame;

public class ActionConfig implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        ServiceConfigModule serviceConfigModule=new ServiceConfigModule();
        serviceConfigModule.init(frame, "config", 0);
        serviceConfigModule.setTabId("config");
        serviceConfigModule.setTabTitle("config");
        ShellFrame.getFrame().getTabbedPane().addTab(serviceConfigModule);
    }
}
