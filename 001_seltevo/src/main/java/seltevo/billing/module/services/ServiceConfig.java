/*
 * Builds a module configuration tab whose inner tabs are listed in a resource bundle. For each
 * "module.tab.<n>.title" and "class" pair, a ServiceConfigPane creates the named JPanel class by
 * reflection. The first added tab is built on the calling thread and the rest on a SwingWorker,
 * and each panel is inserted when ready. setData, and the first visible selection of each inner
 * tab, push data into the selected panel. actionPerformed routes toolbar commands to it, and
 * getTab, getTabNew and selectTab find inner panels by class name.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;

public class ServiceConfig extends BGTabPanel
{
	/**
	 * Inner tabs already given data, so the change listener loads each one only on its first
	 * selection.
	 */
	private Set<Component> settedComponents = new HashSet<Component>();

	public class ServiceConfigPane extends BGUPanel
	{
		private SwingWorker<JPanel, Object> worker;
		private JPanel panel;

		/**
		 * delay is the tab's position among added tabs; only position 1 is built synchronously.
		 */
		private ServiceConfigPane(final int delay, final String className, final JFrame parentFrame, final int mid, final String rb_name)
		{
			super(new GridLayout(), ClientContext.get());

			// Captured on the constructing thread and pushed in doInBackground, because that may
			// run on a worker thread.
			final ClientContext ctx = ClientContext.get();
			worker = new SwingWorker<JPanel, Object>()
			{
				@Override
				protected JPanel doInBackground()
						throws Exception
				{
					if (ctx != null)
					{
						ClientContext.push(ctx);
					}
					JPanel panel = null;
					try
					{
						// The class needs a public no-argument constructor; any failure is printed
						// and the pane gets a null panel.
						panel = (JPanel) Class.forName(className).newInstance();
						// ServiceConfig.this.module is already set, because the outer constructor
						// reads module.id before adding tabs.
						if (panel instanceof ServiceConfigTabbedPanel)
						{
							((ServiceConfigTabbedPanel)panel).init(parentFrame, ServiceConfig.this.module, mid);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return panel;
				}

				@Override
				protected void done()
				{
					try
					{
						// done runs on the event dispatch thread, so the panel is added to the UI
						// there.
						setPanel(get());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};

			build();

			// the first tab is loaded synchronously, the rest in the background
			if (delay == 1)
			{
				// run executes doInBackground on the calling thread, so this panel exists when the
				// constructor returns; execute schedules it in the background.
				worker.run();
			}
			else
			{
				worker.execute();
			}
		}

		@Override
		protected void jbInit()
		{
		}

		/**
		 * Until this runs, panel is null and actionPerformed ignores the tab.
		 */
		private void setPanel(JPanel panel)
		{
			this.panel = panel;
			this.add(panel);
			updateUI();
		}

		/**
		 * Blocks until the worker finishes; returns null if it failed or was interrupted.
		 */
		public JPanel get()
		{
			try
			{
				return worker.get();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * A field initializer, so the pane exists before jbInit adds it to the layout.
	 */
	private JTabbedPane tabPane = new JTabbedPane();

	public ServiceConfig(JFrame frame, int mid, String rb_name)
	{
		// The default id is what openServiceConfig looks up; mid 5 gives "module_config_5".
		this(frame, mid, rb_name, "module_config_" + mid);
	}

	public ServiceConfig(JFrame frame, int mid, String rb_name, String tabId)
	{
		super(tabId, "Config");

		// These inherited fields must be set before addTab, which passes mid and rb_name to each
		// pane.
		this.parentFrame = frame;
		this.mid = mid;
		this.rb_name = rb_name;

		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A missing bundle is not caught here, so it aborts the constructor.
		ResourceBundle rb = ResourceBundle.getBundle(rb_name);
		try
		{
			tabTitle = rb.getString("module.title");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			module = rb.getString("module.id");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Counts only successfully added tabs, so the first added tab always gets delay 1.
		int index = 1;

		String moduleTab = null;
		try
		{
			// module.tab lists tab keys separated by spaces; "3 1" adds tab 3 first, built
			// synchronously, then tab 1. Keys that fail are skipped.
			moduleTab = rb.getString("module.tab");
		}
		catch (Exception ex)
		{
		}

		if (moduleTab != null)
		{
			for (String tabIndex : moduleTab.split(" "))
			{
				if (addTab(index, frame, rb, tabIndex))
				{
					index++;
				}
			}
		}
		else
		{
			// Without module.tab, tabs 1, 2, 3… are added until the first failure; keys for 1, 2
			// and 4 add only 1 and 2.
			while (addTab(index, frame, rb, String.valueOf(index)))
			{
				index++;
			}
		}

		// Added after the tabs, so adding them does not trigger a data load.
		tabPane.addChangeListener(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					jTabbedPane_stateChanged(e);
				}
			});
	}

	/**
	 * Returns false if either key is missing or building the pane throws.
	 */
	private boolean addTab(int index, JFrame frame, ResourceBundle rb, String tabIndex)
	{
		boolean flag = true;
		String prefix = "module.tab." + tabIndex + ".";
		try
		{
			String title = rb.getString(prefix + "title");
			String className = rb.getString(prefix + "class");

			ServiceConfigPane pane = new ServiceConfigPane(index, className, frame, mid, rb_name);
			tabPane.add(pane, title);
		}
		catch (Exception ex)
		{
			flag = false;
		}
		return flag;
	}

	protected void jbInit()
	throws Exception
	{
		this.setLayout(new GridBagLayout());
		this.add(tabPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * For a ServiceConfigPane this blocks until its panel is built. A panel that is not a
	 * ServiceConfigTabbedPanel is refreshed through its "refresh" action, if it has one.
	 */
	public void setData()
	{
		Component component = tabPane.getSelectedComponent();
		if (component instanceof ServiceConfigPane)
		{
			JPanel panel = ((ServiceConfigPane) component).get();
			if (panel instanceof ServiceConfigTabbedPanel)
			{
				((ServiceConfigTabbedPanel) panel).setData();
			}
			else if (panel != null)
			{
				Action action = panel.getActionMap().get("refresh");
				if (action != null)
				{
					action.actionPerformed(new ActionEvent(this, 0, "refresh"));
				}
			}
		}
		else if (component instanceof BGTabPanel)
		{
			BGPanel panel = (BGPanel) component;
			panel.setData();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		actionPerformed(e, tabPane);
	}

	/**
	 * For a BGUPanel, newItem, editItem and deleteItem become new, edit and delete, and other
	 * commands pass unchanged. The panel field is read without waiting, so a pane still loading
	 * gets nothing.
	 */
	public void actionPerformed(ActionEvent e, JTabbedPane jTabbedPane)
	{
		Component component = jTabbedPane.getSelectedComponent();
		if (component instanceof ServiceConfigPane)
		{
			if (((ServiceConfigPane) component).panel instanceof BGUPanel)
			{
				String command = e.getActionCommand();
				if ("newItem".equals(command))
				{
					command = "new";
				}
				else if ("editItem".equals(command))
				{
					command = "edit";
				}
				else if ("deleteItem".equals(command))
				{
					command = "delete";
				}
				((BGUPanel) ((ServiceConfigPane) component).panel).performAction(command);
			}
			else if (((ServiceConfigPane) component).panel instanceof ServiceConfigTabbedPanel)
			{
				((ServiceConfigTabbedPanel) ((ServiceConfigPane) component).panel).actionPerformed(e);
			}
		}
		else if (component instanceof ServiceConfigTabbedPanel)
		{
			((ServiceConfigTabbedPanel) component).actionPerformed(e);
		}
		else if (component instanceof BGUPanel)
		{
			((BGUPanel) component).performAction(e.getActionCommand());
		}
	}

	private void jTabbedPane_stateChanged(ChangeEvent e)
	{
		// While hidden, nothing is loaded or marked, so the tab loads on a later selection.
		if (isVisible())
		{
			Component component = tabPane.getSelectedComponent();
			if (!settedComponents.contains(component))
			{
				setData();
				settedComponents.add(component);
			}
		}
	}

	/**
	 * Matches the exact fully qualified class name, blocking on each pane checked. The match must
	 * be a ServiceConfigTabbedPanel or the cast throws; returns null if none.
	 */
	public ServiceConfigTabbedPanel getTab(String className)
	{
		ServiceConfigTabbedPanel result = null;
		int tabCount = tabPane.getTabCount();
		for (int i = 0; i < tabCount; i++)
		{
			Component comp = tabPane.getComponentAt(i);
			if (comp instanceof ServiceConfigPane)
			{
				comp = ((ServiceConfigPane) comp).get();
			}
			if (comp != null && comp.getClass().getName().equals(className))
			{
				result = (ServiceConfigTabbedPanel) comp;
				break;
			}
		}

		return result;
	}
	/**
	 * Same search as getTab, but the match must be a BGUPanel.
	 */
	public BGUPanel getTabNew(String className)
	{
		BGUPanel result = null;
		int tabCount = tabPane.getTabCount();
		for (int i = 0; i < tabCount; i++)
		{
			Component comp = tabPane.getComponentAt(i);
			if (comp instanceof ServiceConfigPane)
			{
				comp = ((ServiceConfigPane) comp).get();
			}
			if (comp != null && comp.getClass().getName().equals(className))
			{
				result = (BGUPanel) comp;
				break;
			}
		}

		return result;
	}
	/**
	 * Selects the first inner tab whose panel has this class; with no match the selection stays.
	 */
	public void selectTab(String className)
	{
		int tabCount = tabPane.getTabCount();
		for (int i = 0; i < tabCount; i++)
		{
			Component comp = tabPane.getComponentAt(i);
			if (comp instanceof ServiceConfigPane)
			{
				comp = ((ServiceConfigPane) comp).get();
			}
			if (comp != null && comp.getClass().getName().equals(className))
			{
				tabPane.setSelectedIndex(i);
				break;
			}
		}
	}

}
