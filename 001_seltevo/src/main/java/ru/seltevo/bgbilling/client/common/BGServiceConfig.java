/*
 * Builds a service settings panel whose pages come from a resource bundle. Each page's title and
 * panel class name are read from keys under the given prefix, and the class is created by
 * reflection. Pages go into a JTabbedPane or, when tabbed is false, into a CardLayout panel driven
 * by a list in a split pane, cycled with Alt+] and Alt+[. Each page is wrapped in
 * ServiceConfigPane, which builds its panel in a SwingWorker. The first page is built at once and
 * the rest in the background. A page gets setData the first time it is selected, and action
 * commands are routed to the selected page's panel.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUList;

/**
 * Панель настройки услуги.
 * 
 */
public class BGServiceConfig extends BGTabPanel
{
    /**
     * Pages that have already received setData on selection, so revisiting a page does not reload
     * it; nothing in this class removes entries.
     */
    private Set<Component> settedComponents = new HashSet<Component>();

    /**
     * A JTabbedPane in tabbed mode; otherwise a JPanel using layout, where each card is added
     * under its title, so the title is also the card name.
     */
    private final JComponent tabPane;

    private final CardLayout layout;

    private final boolean tabbed;

    /**
     * Both list and listData are null in tabbed mode; listData holds the titles in the order the
     * cards were added.
     */
    private final BGUList<String> list;

    private final List<String> listData;

    /**
     * Page holder that shows a panel built by its worker; until the worker finishes the holder is
     * empty.
     */
    public class ServiceConfigPane extends JPanel
    {
        /**
         * Produces the page panel; get() blocks on it, so callers may wait for class loading.
         */
        private SwingWorker<JPanel, Object> worker;

        /**
         * Assigned only by setPanel when the worker is done; actionPerformed reads it directly, so
         * commands sent before then find null and do nothing.
         */
        private JPanel panel;

        private ServiceConfigPane(final int mode, final String className,
                final int mid, String rb_name)
        {
            super(new GridLayout());
            // Captured on the constructing thread because doInBackground may run on a worker
            // thread; it is pushed there before the panel class is created.
            final ClientContext ctx = ClientContext.get();
            worker = new SwingWorker<JPanel, Object>()
            {
                @Override
                protected JPanel doInBackground() throws Exception
                {
                    if (ctx != null) ClientContext.push(ctx);
                    JPanel panel = null;
                    try
                    {
                        // The class needs a public no-argument constructor; any failure, including
                        // the cast, is printed and yields null.
                        panel = (JPanel)Class.forName(className).newInstance();
                        // Only ServiceConfigTabbedPanel pages receive the frame, the module id and
                        // mid; other panels get no setup here.
                        if (panel instanceof ServiceConfigTabbedPanel)
                        {
                            ((ServiceConfigTabbedPanel)panel).init(
                                    ShellFrame.getFrame(), module, mid);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return panel;
                }

                // Runs once the panel is ready; after execute() it runs on the event thread. When
                // run() is called on the event thread, it runs before run() returns.
                @Override
                protected void done()
                {
                    try
                    {
                        setPanel(get());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            // первая вкладка строится синхронно, остальные - в фоне
            if (mode == 1)
            {
                // mode 1 is the first successfully added page, so that page's panel exists by the
                // end of construction; later pages load through execute() on the worker pool.
                worker.run();
            }
            else
            {
                worker.execute();
            }
        }

        private void setPanel(JPanel panel)
        {
            this.panel = panel;
            add(panel);
            // The panel goes into a GridLayout with no other children, so it fills the holder;
            // updateUI refreshes the display after the late add.
            updateUI();
        }

        /**
         * Blocks until the worker completes; returns null if it was interrupted or creation threw.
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
                return null;
            }
        }
    }

    public BGServiceConfig(int mid, String rb_name)
    {
        // The tab id defaults to "module_config_" plus mid, and pages are shown as tabs.
        this(mid, rb_name, "module.", "module_config_" + mid, true);
    }

    /**
     * The fields must be set before jbInit, which reads tabbed, list and tabPane. Bundle keys are
     * read after it.
     */
    public BGServiceConfig(int mid, String rb_name, String prefix, String tabId, boolean tabbed)
    {
        super(tabId, "Config");

        // parentFrame, mid, rb_name, tabTitle and module are not declared here, so they are
        // inherited.
        this.parentFrame = ShellFrame.getFrame();
        this.mid = mid;
        this.rb_name = rb_name;
        this.tabbed = tabbed;

        // при tabbed=false слева список, справа панели в CardLayout
        if (tabbed)
        {
            this.list = null;
            this.listData = null;
            this.layout = null;
            this.tabPane = new JTabbedPane();
        }
        else
        {
            this.list = new BGUList<String>(String.class);
            this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.listData = new ArrayList<String>();
            this.layout = new CardLayout();
            this.tabPane = new JPanel(layout);
        }

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // getBundle throws if the bundle is missing, and that is not caught, so construction
        // fails.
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
            // Must be read before any page is added, because page workers pass module to init, and
            // the first one runs immediately.
            module = rb.getString("module.id");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A 1-based position passed to each page as its mode; it grows only on success, so only
        // one page is built synchronously.
        int index = 1;

        String moduleTab = null;

        try
        {
            // An optional space-separated list of tab ids that picks which pages appear and in
            // what order; if the key is absent, moduleTab stays null.
            moduleTab = rb.getString(prefix + ".tab");
        }
        catch (Exception ex)
        {}

        boolean added;
        if (moduleTab != null)
        {
            // For example, "3 1" adds tab 3 with mode 1, synchronously, then tab 1 with mode 2. An
            // id whose keys are missing is skipped without using up a position.
            for (String tabIndex : moduleTab.split(" "))
            {
                added = addTab(prefix, index, rb, tabIndex);
                if (added) index++;
            }
        }
        else
        {
            // Ids 1, 2, 3 and so on are tried until one lacks a title or class; with 1, 2 and 4
            // defined, only 1 and 2 are added.
            while (addTab(prefix, index, rb, String.valueOf(index)))
            {
                index++;
            }
        }

        if (list != null)
        {
            list.setData(listData);
            // The first item is selected before the listener is attached, so this initial
            // selection does not call setData.
            if (listData.size() > 0) list.setSelectedIndex(0);

            list.addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    // The selected title is the card name. Repeated events for one selection are
                    // harmless, because settedComponents limits setData to once per page.
                    layout.show(tabPane, list.getSelectedValue());
                    jTabbedPane_stateChanged(getSelected());
                }
            });
        }

        // Attached after the tabs exist, so the selection made when the first tab was added does
        // not reach jTabbedPane_stateChanged.
        if (tabPane instanceof JTabbedPane)
        {
            ((JTabbedPane)tabPane).addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    Component component = ((JTabbedPane)tabPane)
                            .getSelectedComponent();
                    jTabbedPane_stateChanged(component);
                }
            });
        }

        addHierarchyListener(new HierarchyListener()
        {
            @Override
            public void hierarchyChanged(HierarchyEvent e)
            {
                // Acts only when a change to the showing state leaves this panel visible, which
                // moves keyboard focus toward the selected page.
                if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED
                        && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                        && e.getChanged().isVisible()) shownNotify();
            }
        });
    }

    private void shownNotify()
    {
        Component c = getSelected();
        if (c != null)
        {
            // Asks the focus manager to focus the component that follows the selected page in
            // focus traversal order.
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .focusNextComponent(c);
        }
    }

    /**
     * Returns false when the title or class key is missing, which either stops the numeric scan or
     * skips an id from the explicit list. For prefix "p" and id "2", the keys are "p.tab.2.title"
     * and "p.tab.2.class".
     */
    private boolean addTab(String prefix, int i, ResourceBundle rb,
            String tabIndex)
    {
        boolean flag = true;

        prefix += ".tab." + tabIndex + ".";

        try
        {
            String title = rb.getString(prefix.concat("title"));
            String className = rb.getString(prefix.concat("class"));

            // Creating the pane starts its worker; when i is 1, this blocks until the panel class
            // is built.
            ServiceConfigPane pane = new ServiceConfigPane(i, className, mid,
                    rb_name);

            tabPane.add(pane, title);

            // listData is appended in the same order as the cards, so list index i matches child
            // index i, and selectTab relies on this.
            if (listData != null) listData.add(title);
        }
        catch (Exception ex)
        {
            flag = false;
        }

        return flag;
    }

    /**
     * List mode only: builds the split pane and binds keys that cycle the list selection.
     */
    protected void jbInit() throws Exception
    {
        if (tabbed)
        {
            setLayout(new BorderLayout());
            add(tabPane, BorderLayout.CENTER);
        }
        else
        {
            BGSplitPane splitPane = new BGSplitPane();

            setLayout(new BorderLayout());
            add(splitPane, BorderLayout.CENTER);

            splitPane.setLeftComponent(BGSwingUtilites
                    .wrapEmptyBorder(new JScrollPane(list)));
            splitPane.setRightComponent(tabPane);

            ActionMap actionMap = getActionMap();
            actionMap.put("tab.current.switch.next", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Wraps to the start. With three items and the last one selected, 2 becomes 3
                    // and then 0. With an empty list, the index becomes 0, fails the size check,
                    // and nothing is selected.
                    int idx = list.getSelectedIndex();
                    idx++;
                    if (idx >= list.getModel().getSize()) idx = 0;
                    if (idx < list.getModel().getSize()) list.setSelectedIndex(idx);
                }
            });
            actionMap.put("tab.current.switch.prev", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Wraps to the end. From index 0, or with nothing selected (-1 becomes -2),
                    // the index goes to size - 1; with three items that is 2.
                    int idx = list.getSelectedIndex();
                    idx--;
                    if (idx < 0) idx = list.getModel().getSize() - 1;
                    if (idx < list.getModel().getSize()) list.setSelectedIndex(idx);
                }
            });

            // These key bindings work while focus is anywhere inside this panel, including inside
            // a page.
            InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, KeyEvent.ALT_DOWN_MASK),
                    "tab.current.switch.next");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, KeyEvent.ALT_DOWN_MASK),
                    "tab.current.switch.prev");
        }
    }

    /**
     * Reloads the selected page. A ServiceConfigTabbedPanel gets setData. Other panels run their
     * "refresh" action if one is bound; otherwise an AbstractBGUPanel performs the "refresh"
     * command. get() may block until the page's worker finishes.
     */
    @Override
    public void setData()
    {
        Component component = getSelected();

        if (component instanceof ServiceConfigPane)
        {
            JPanel panel = ((ServiceConfigPane)component).get();

            if (panel instanceof ServiceConfigTabbedPanel)
            {
                ((ServiceConfigTabbedPanel)panel).setData();
            }
            else if (panel != null)
            {
                Action action = panel.getActionMap().get("refresh");
                if (action != null)
                {
                    action.actionPerformed(new ActionEvent(this, 0, "refresh"));
                }
                else if (panel instanceof AbstractBGUPanel)
                {
                    ((AbstractBGUPanel)panel).performAction("refresh");
                }
            }
        }
        else if (component instanceof BGTabPanel)
        {
            BGPanel panel = (BGPanel)component;
            panel.setData();
        }
    }

    /**
     * In card mode, CardLayout keeps only the shown card visible, so the first visible child is
     * the current page; returns null when there are no pages.
     */
    private Component getSelected()
    {
        if (tabPane instanceof JTabbedPane)
        {
            return ((JTabbedPane)tabPane).getSelectedComponent();
        }
        else
        {
            int size = tabPane.getComponentCount();
            for (int i = 0; i < size; i++)
            {
                Component c = tabPane.getComponent(i);
                if (c.isVisible()) return c;
            }
            return null;
        }
    }

    /**
     * Item commands are renamed to "new", "edit" and "delete", the command names for which
     * BGUPanel sets icons; other commands pass through unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Component component = getSelected();

        if (component instanceof ServiceConfigPane)
        {
            if (((ServiceConfigPane)component).panel instanceof BGUPanel)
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
                ((BGUPanel)((ServiceConfigPane)component).panel)
                        .performAction(command);
            }
            else if (((ServiceConfigPane)component).panel instanceof ServiceConfigTabbedPanel)
            {
                ((ServiceConfigTabbedPanel)((ServiceConfigPane)component).panel)
                        .actionPerformed(e);
            }
        }
        else if (component instanceof ServiceConfigTabbedPanel)
        {
            ((ServiceConfigTabbedPanel)component).actionPerformed(e);
        }
        else if (component instanceof BGUPanel)
        {
            ((BGUPanel)component).performAction(e.getActionCommand());
        }
    }

    /**
     * When this panel is hidden, the page is not marked, so setData is tried again on a later
     * change.
     */
    private void jTabbedPane_stateChanged(Component component)
    {
        if (isVisible() && !settedComponents.contains(component))
        {
            setData();
            settedComponents.add(component);
        }
    }

    /**
     * Matches the panel's exact class name, waiting on each page's worker in turn until a match.
     * Returns null if nothing matches; a matched class that is not a ServiceConfigTabbedPanel
     * throws ClassCastException at the cast.
     */
    public ServiceConfigTabbedPanel getTab(String className)
    {
        ServiceConfigTabbedPanel result = null;
        if (this.tabPane instanceof JTabbedPane)
        {
            JTabbedPane tabPane = (JTabbedPane)this.tabPane;
            int tabCount = tabPane.getTabCount();
            for (int i = 0; i < tabCount; i++)
            {
                Component comp = tabPane.getComponentAt(i);
                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }
                if (comp != null && comp.getClass().getName().equals(className))
                {
                    result = (ServiceConfigTabbedPanel)comp;
                    break;
                }
            }
        }
        else
        {
            int size = this.tabPane.getComponentCount();
            for (int i = 0; i < size; i++)
            {
                Component comp = this.tabPane.getComponent(i);
                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }
                if (comp != null && comp.getClass().getName().equals(className))
                {
                    result = (ServiceConfigTabbedPanel)comp;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same matching as getTab. In list mode, selecting list index i shows child i, and
     * the listener then calls setData the first time that page is chosen.
     */
    public void selectTab(String className)
    {
        if (this.tabPane instanceof JTabbedPane)
        {
            JTabbedPane tabPane = (JTabbedPane)this.tabPane;
            int tabCount = tabPane.getTabCount();
            for (int i = 0; i < tabCount; i++)
            {
                Component comp = tabPane.getComponentAt(i);
                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }
                if (comp != null && comp.getClass().getName().equals(className))
                {
                    tabPane.setSelectedIndex(i);
                    break;
                }
            }
        }
        else
        {
            int size = this.tabPane.getComponentCount();
            for (int i = 0; i < size; i++)
            {
                Component comp = this.tabPane.getComponent(i);
                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }
                if (comp != null && comp.getClass().getName().equals(className))
                {
                    this.list.setSelectedIndex(i);
                    break;
                }
            }
        }
    }
}
