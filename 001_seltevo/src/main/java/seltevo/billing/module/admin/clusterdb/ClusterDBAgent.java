/*
 * Hosts two tabs under the "admin.clusterdb" module: a database list and a table distribution
 * manager. Switching tabs reloads the newly selected tab through setData. The new, edit and delete
 * commands go to whichever tab is selected, cast to BGPanel.
 */
package seltevo.billing.module.admin.clusterdb;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClusterDBAgent
	extends BGTabPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public ClusterDBAgent(JFrame parentFrame)
    {
    	super("clusterdbAgent", "Распределение БД");
        // parentFrame and module are inherited fields. module must be set here because both tabs
        // receive it in init below.
        this.parentFrame = parentFrame;
        this.module = "admin.clusterdb";

        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        DBManager dbManager = new DBManager();
        // init runs before the tab is added. Adding the first tab selects it, which fires the
        // change listener and calls setData on that tab.
        dbManager.init(parentFrame, module, 0);
        tabbedPane.add(dbManager, "Базы данных");

        TableManager tableManager = new TableManager();
        tableManager.init(parentFrame, module, 0);
        tabbedPane.add(tableManager, "Распределение таблиц");
    }

    private void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());

        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                jTabbedPane1_stateChanged(e);
            }
        });
        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
             GridBagConstraints.BOTH,
             new Insets(5, 5, 5, 5), 0, 0));
    }

	@Override
    public void newItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).newItem();
    }

	@Override
    public void editItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).editItem();
    }

	@Override
    public void deleteItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).deleteItem();
    }

    /**
     * Reloads the tab that was just selected, so each tab shows fresh server data when it is
     * opened.
     */
    void jTabbedPane1_stateChanged(ChangeEvent e)
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).setData();
    }
}
