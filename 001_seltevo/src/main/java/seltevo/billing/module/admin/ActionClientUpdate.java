/*
 * Asks for confirmation, then runs an Updater initialized with the frame, "installer" and 0. Only
 * when updateModules(true) returns true does it show the restart notice and call
 * ShellFrame.close(true). The action's key is not consulted.
 */
package seltevo.billing.module.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.common.Updater;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Действие принудительного обновления и перезагрузки клиента.
 */
public class ActionClientUpdate implements BillingAction 
{
    public void doAction(JFrame frame, String key)
    {
        // Answering No or closing the dialog skips the update.
        if(JOptionPane.showConfirmDialog(frame, "Вы уверены в необходимости обновления?",
                "Принудительное обновление", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
        {
            Updater updater=new Updater();
            updater.init(frame, "installer", 0);
            // A false result ends the action with no message and no close.
            if(updater.updateModules(true))
            {
                JOptionPane.showMessageDialog(frame, "Произошло обновление системы, необходима перезагрузка.",
                        "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                ShellFrame.close(true);
            }
        }
    }
}
