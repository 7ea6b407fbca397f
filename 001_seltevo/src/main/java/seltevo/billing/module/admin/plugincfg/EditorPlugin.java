/*
 * Builds the "plugin settings" tab: a plugin table on top and an initially hidden editor panel
 * below, both bound to the admin.plugincfg module. setData loads the list with a "GetPlugins"
 * request and hides the editor after each successful load. Double-clicking a row passes that row's
 * id and guid to the editor, which loads and shows the plugin's settings.
 */
package seltevo.billing.module.admin.plugincfg;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class EditorPlugin extends BGTabPanel {
    private BGTable tablePlugins = new BGTable();
    private EditorPluginPanelEditor editorPanel = new EditorPluginPanelEditor();

    public EditorPlugin(JFrame parent) {
        super("pluginEditor", "Настройки плагинов");

        // The same module string is given to the editor panel, so both panels send their requests
        // to admin.plugincfg.
        init(parent, "admin.plugincfg", 0);
        rb_name = ClientUtils.getRBName(this);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The header is built from rb_name, so this call must come after rb_name is set.
        tablePlugins.setHeader(rb_name, "3");
        editorPanel.init(parent, "admin.plugincfg", 0);
        setData();
    }

    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        JPanel tablePanel = new JPanel(new GridBagLayout());
        tablePanel.setBorder(new seltevo.billing.module.common.BGTitleBorder("Плагины"));
        tablePanel.add(new JScrollPane(tablePlugins),
                new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 5, 0, 5), 0, 0));
        add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 0, 5), 0, 0));
        editorPanel.setBorder(new BGTitleBorder("Редактор"));
        editorPanel.setMinimumSize(new Dimension(50, 300));
        editorPanel.setPreferredSize(new Dimension(50, 300));
        // With a vertical weight of 0 and a fixed height of 300, the editor keeps its height while
        // the table takes all the remaining space.
        add(editorPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        tablePlugins.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A single click only selects a row; editing needs a double click.
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });
    }

    public void setData() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetPlugins");
        Document doc = TransferManager.getDocument(req);
        // The editor is hidden only when the reload succeeds, so a failed reload leaves it open.
        if (ClientUtils.checkStatus(parentFrame, doc)) {
            setDocument(doc);
            editorPanel.setVisible(false);
        }
    }

    public void setDocument(Document doc) {
        tablePlugins.updateData(XMLUtils.getNode(doc, "table"));
    }

    public void editItem() {
        // id is null when no row is selected, and then nothing below runs.
        String id = ClientUtils.getRowID(parentFrame, tablePlugins,
                "Выберите строку!");
        // The guid comes from column "f4" of the same row and is used later by the editor to find
        // the plugin locally.
        String guid = ClientUtils.getRowID(tablePlugins, "f4");
        if (id != null) {
            editorPanel.setID(id);
            editorPanel.setData();
            editorPanel.setVisible(true);
            // The guid is stored after setData, which only needs the id; updateData reads the guid
            // when OK is pressed.
            editorPanel.setGuid(guid);
        }
    }
}
