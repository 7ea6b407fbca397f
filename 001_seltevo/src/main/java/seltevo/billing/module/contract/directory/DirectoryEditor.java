/*
 * Shows a list of directory editors on the left of a split pane and the selected editor's panel on
 * the right. The list is filled first from the ids in the bundle's "directory.ids" key, each
 * resolved through "directory.<id>.title" and "directory.<id>.class". Entries from "directory"
 * elements of plugin extensions registered under this class's canonical name are added after them.
 * Each list item creates its panel by class name on first use and keeps it, so returning to an
 * item reuses the same panel, and showDir reloads it with setData each time it is shown. Toolbar
 * actions go to the visible panel of the selected item.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGBorderFactory;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;

/**
 * Редактор справочников.
 */
public class DirectoryEditor
    extends BGTabPanel
{
    /**
     * Bundle that supplies the directory ids and each directory's title and panel class.
     */
    private final String rb_name = "seltevo.billing.module.contract.directory.setup";
    private JPanel editorContainer = new JPanel(new GridBagLayout());
    /**
     * Holds DirectoryListItem objects; the list draws each one through its toString, which returns
     * the title.
     */
    private DefaultListModel listModel = new DefaultListModel();
    private JList directoryList = new JList(listModel);
    private JSplitPane splitPanel = new JSplitPane();

    public DirectoryEditor(JFrame frame)
    {
        super("directoryEditor", "Редактор справочников");

        this.parentFrame = frame;
        // Fixed to "admin" and passed to every directory panel through init.
        this.module = "admin";

        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ResourceBundle rb = ResourceBundle.getBundle(rb_name);

        // Ids are separated by ";"; for example "a;b" leads to the keys "directory.a.title",
        // "directory.a.class", "directory.b.title" and "directory.b.class".
        String[] directoryIds = rb.getString("directory.ids").split(";");
        for (String id : directoryIds)
        {
            String key = "directory." + id + ".";
            // An id missing its title or class key is skipped without a message, through the empty
            // catch.
            try
            {
                String title = rb.getString(key + "title");
                String className = rb.getString(key + "class");
                listModel.addElement(new DirectoryListItem(className, title));
            }
            catch(Exception e)
            {
            }
        }

        // One extension may declare several "directory" elements. Each title attribute is a
        // resource key resolved by that plugin, and an entry that fails is printed and skipped.
        for (BGPlugInElement extension : BGPluginManagerClient.getManager_2().extensionListForPoint(DirectoryEditor.class.getCanonicalName()))
        {
            Element extensionElement = extension.getElement();
            BGPluginClient plugin = (BGPluginClient)extension.getPlugin();
            NodeList list = extensionElement.getElementsByTagName("directory");
            for (int index = 0; index < list.getLength(); ++index)
            {
                Element directory = (Element)list.item(index);
                try
                {
                    String title = plugin.getResourceString(directory.getAttribute("title"));
                    String className = directory.getAttribute("class");
                    listModel.addElement(new DirectoryListItem(className, title));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // setSelectedIndex sends a non-adjusting event, which the listener handles by showing the
        // first directory. An empty list selects nothing, and nothing is shown.
        directoryList.setSelectedIndex(0);
    }

    /**
     * Puts the scrolling directory list in the left half of the split pane and the editor
     * container in the right half.
     */
    private void jbInit()
        throws Exception
    {
        JPanel listPanel = new JPanel();
        JScrollPane listScrollPane = new JScrollPane();

        setLayout(new GridBagLayout());
        splitPanel.setBorder(null);
        splitPanel.setDividerSize(5);
        listPanel.setLayout(new GridBagLayout());
        listPanel.setBorder(new BGTitleBorder(" Справочники "));

        directoryList.addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Only the final, non-adjusting event of a selection change switches the
                    // directory, whether it comes from the mouse, the keyboard or code.
                    if (!e.getValueIsAdjusting())
                    {
                        showDir();
                    }
                }
            });

        add(splitPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        splitPanel.add(listPanel, "left");
        listPanel.add(listScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        listScrollPane.getViewport().add(directoryList, null);
        directoryList.setBorder(BGBorderFactory.createEmptyBorder());
        splitPanel.add(editorContainer, "right");

        splitPanel.setDividerLocation(300);
    }

    /**
     * Forwards the action only when an item is selected and its panel is visible; getPanel creates
     * the panel if none exists yet.
     */
    public void actionPerformed(final ActionEvent e)
    {
        final DirectoryListItem item = (DirectoryListItem)directoryList.getSelectedValue();
        final BGPanel panel = item != null ? item.getPanel() : null;
        if (panel != null && panel.isVisible())
        {
            panel.actionPerformed(e);
        }
    }

    /**
     * Swaps the selected item's panel into the right side and loads its data; with no selection or
     * no panel, nothing changes.
     */
    private void showDir()
    {
        DirectoryListItem listItem = (DirectoryListItem)directoryList.getSelectedValue();
        if (listItem != null)
        {
            BGPanel panel = listItem.getPanel();
            if (panel != null)
            {
                // The divider position is saved here and restored after the swap, so replacing the
                // right side leaves it where the user put it.
                int divide = splitPanel.getDividerLocation();

                editorContainer.setVisible(false);
                editorContainer.removeAll();
                editorContainer.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                editorContainer.updateUI();
                // Called on every show, so returning to a directory reloads its data.
                panel.setData();
                editorContainer.setVisible(true);

                splitPanel.setDividerLocation(divide);
            }
        }
    }

    /**
     * Pairs a list title with a panel class name and caches the panel once it has been created.
     */
    private class DirectoryListItem
    {
        private String className;
        private String title;
        private BGPanel panel;

        public DirectoryListItem(final String className, final String title)
        {
            this.className = className;
            this.title = title;
        }

        /**
         * Creates the panel from className via Utils.newInstance and calls init with this editor's
         * frame, module and mid on first call only; later calls return the same instance.
         */
        public BGPanel getPanel()
        {
            if (panel == null)
            {
                panel = Utils.newInstance(className, BGPanel.class);
                panel.init(parentFrame, module, mid);
            }

            return panel;
        }

        @Override
        public String toString()
        {
            return title;
        }
    }
}
