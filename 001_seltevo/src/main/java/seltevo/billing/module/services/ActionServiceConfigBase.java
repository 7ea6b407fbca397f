/*
 * Opens a module's configuration tab from a "modules" menu action, and lets other code open that
 * tab and jump to one of its inner panels. actionPerformed reads the module id from a "setup"
 * resource bundle and pushes a ClientContext. It then builds a ServiceConfig, loads its data, adds
 * it to the shell's tabbed pane and pops the context. openServiceConfig opens the tab by clicking
 * the matching menu item through getModuleMenuAction, then finds it by its "module_config_<mid>"
 * id.
 */
package seltevo.billing.module.services;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGTabPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import ru.seltevo.bgbilling.client.common.BGMenuBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;

public class ActionServiceConfigBase implements ActionListener
{
	/**
	 * Ctor по умолчанию
	 */
	public ActionServiceConfigBase()
	{
	}

	public void actionPerformed(ActionEvent e)
	{
		final BGMenuBar.MenuAction action = (BGMenuBar.MenuAction)e.getSource();
		String title = action.name;


        // The bundle name comes from the runtime class's package, so a subclass elsewhere reads
        // its own bundle; package a.b gives "a.b.setup".
        String rb_name = this.getClass().getPackage().getName() + ".setup";
		// Only a positive module id opens a tab; zero or a negative id does nothing.
		if (action.mid > 0) {
			String module = null;
			// A missing bundle or key leaves module null and the exception is ignored.
			try {
			    ResourceBundle rb = ResourceBundle.getBundle(rb_name);
			    module = rb.getString("module.id");
			} catch (Exception ex) {
			}
		ClientContext ctx = new ClientContext(module, action.mid, -1, rb_name);
		// Pushed before ServiceConfig is built because its panes capture ClientContext.get() in
		// their constructors.
		ClientContext.push(ctx);
			int mid = action.mid;

			ServiceConfig tab = new ServiceConfig(ShellFrame.getFrame(), mid, rb_name);
			tab.setTabTitle("Модуль "+title);
			tab.setData();
			ShellFrame.getFrame().getTabbedPane().addTab(tab);
			ClientContext.pop();
		}
	}
	public static void openServiceConfig(int mid, String tabId, Object parameter)
	{
		// The click runs the menu action, which opens the tab; the returned action is not used.
		getModuleMenuAction(mid);

		BGTabPanel tab = ShellFrame.getFrame().getTabbedPane().getTab("module_config_"+mid);

		// tabId is a fully qualified panel class name, matched by getTabNew and selectTab.
		if (tab instanceof ServiceConfig) {
			ServiceConfig serviceConfig = (ServiceConfig) tab;
			BGUPanel tabNew = serviceConfig.getTabNew(tabId);
			serviceConfig.selectTab(tabId);
			tabNew.setParameter(parameter);
		}
	}

	/**
	 * Searches only the menu named "modules"; the first item whose MenuAction has this mid is
	 * clicked, as a side effect, and returned; returns null when none matches.
	 */
	public static BGMenuBar.MenuAction getModuleMenuAction(int mid) {
		JMenuBar mb = ShellFrame.getFrame().getJMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++)
		{
				JMenu menu = mb.getMenu(i);
				if (menu != null) {
					if ("modules".equals(menu.getName())) {
						for (int j = 0; j < menu.getItemCount(); j++)
						{
							JMenuItem mi = menu.getItem(j);
							if (mi != null && mi.getAction() instanceof BGMenuBar.MenuAction)
							{
								BGMenuBar.MenuAction ma = (BGMenuBar.MenuAction)mi.getAction();
								if (ma != null && ma.mid == mid)
								{
									mi.doClick();
									return ma;
								}
							}
						}
					}
				}
		}
		return null;
	}
}
