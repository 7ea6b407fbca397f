/*
 * Puts the payment and charge register panels into two tabs of one tab panel and passes actions on
 * to whichever tab is showing.
 */
package seltevo.billing.module.integration;

import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class RegistryLoadTabPanel extends BGTabPanel
{
    private JTabbedPane tab = new JTabbedPane();

    public RegistryLoadTabPanel(JFrame frame)
    {
        super("PaymentLoad", "Загрузка платежей / расходов");
        parentFrame = frame;
        module = "admin.integration";
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Both tab panels share the parent frame, and the tab pane fills the whole panel.
     */
    private void jbInit()
    {
        tab.addTab("Платежи", new PaymentLoad(parentFrame));
        tab.addTab("Расходы", new ChargeLoad(parentFrame));

        setLayout(new GridBagLayout());
        add(tab       , new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * The selected tab must be a RegistryLoad or the cast throws; with no tab selected the event
     * is dropped.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        RegistryLoad panel = (RegistryLoad) tab.getSelectedComponent();
        if (panel != null) panel.actionPerformed(e);
    }
}
