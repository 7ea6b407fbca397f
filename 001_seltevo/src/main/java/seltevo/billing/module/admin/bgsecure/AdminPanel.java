/*
 * Hosts the "Users" and "Groups" managers as tabs of the "Users and rights" screen. The newItem,
 * editItem and deleteItem commands go to whichever tab is selected, and switching tabs reloads
 * that tab through setData.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * "Пользователи и права" - панель со вкладками "Пользователи" и "Группы"
 *
 */
public class AdminPanel extends BGTabPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    public AdminPanel(JFrame frame)
    {
		// The first argument is the panel's key and the second is the title shown on the shell
		// tab.
		super("userRight", "Пользователи и права");

    	// Both managers are initialised with this module name, so their requests go to
    	// admin.bgsecure.
    	module = "admin.bgsecure";

    	parentFrame = frame;

        // A layout failure is only printed, and the managers are still created and added.
        try
		{
            jbInit();
        }
        catch(Exception e)
		{
            e.printStackTrace();
        }

        // init runs before add because adding the first tab to the empty pane selects it. That
        // fires the change listener, which calls setData on the user manager, and by then the
        // manager must already know its frame and module.
        UserManager userManager = new UserManager();
        userManager.init(frame, module, 0);
        tabbedPane.add(userManager, "Пользователи");

        GroupManager groupManager = new GroupManager();
        groupManager.init(frame, module, 0);
        tabbedPane.add(groupManager, "Группы");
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

        // The single tabbed pane fills the whole panel, with a 5-pixel margin.
        add(tabbedPane, 	new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    public void newItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).newItem();
    }

    public void editItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).editItem();
    }

    public void deleteItem()
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).deleteItem();
    }

    /**
     * Each tab switch reloads the newly selected tab from the server.
     */
    void jTabbedPane1_stateChanged(ChangeEvent e)
    {
        ((BGPanel)tabbedPane.getSelectedComponent()).setData();
    }
}
