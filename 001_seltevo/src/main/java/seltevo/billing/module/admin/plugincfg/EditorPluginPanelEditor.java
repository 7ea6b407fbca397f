/*
 * Editor for one plugin: an "enabled" checkbox, its config text and restore/OK/cancel buttons.
 * setData loads both fields with a "GetPluginInfoConfig" request for the current id. OK sends
 * "UpdatePlugin" with the id, flag and trimmed config. After a successful update it reloads the
 * parent EditorPlugin list and brings the locally loaded plugin in line with the checkbox, found
 * by guid. It then publishes UpdateMenuTolbarEvent. Callers must call setID and setGuid before OK
 * is pressed, as EditorPlugin.editItem does.
 */
package seltevo.billing.module.admin.plugincfg;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateMenuTolbarEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnDestroyClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnInitClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStart;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class EditorPluginPanelEditor extends BGPanel {
    private JCheckBox enable = new JCheckBox("включен");
    private BGButtonPanelRestoreOkCancelHelp bGControlPanel = new BGButtonPanelRestoreOkCancelHelp();
    private ConfigEditorPane configData = new ConfigEditorPane();
    /**
     * Stays null until setGuid is called; only updateData reads it, to look the plugin up in the
     * local manager.
     */
    private String guid=null;

    public EditorPluginPanelEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        this.add(enable, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
        this.add(new JScrollPane(configData), new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
        this.add(bGControlPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
        bGControlPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bGControlPanel_021_actionPerformed(e);
            }
        });
    }

    /**
     * "reset" reloads from the server and drops unsaved edits; "cancel" just hides the panel
     * without sending any request.
     */
    void bGControlPanel_021_actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        if ("reset".equals(actionCommand)) {
            setData();
        } else if ("ok".equals(actionCommand)) {
            updateData();
        } else if ("cancel".equals(actionCommand)) {
            setVisible(false);
        }
    }

    private void updateData() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("UpdatePlugin");
        req.setAttribute("id", getID());
        req.setAttribute("enabled", enable.isSelected());
        // Leading and trailing whitespace is stripped from the config before it is sent.
        req.setAttribute("config", configData.getText().trim());
        if (ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(req))) {
            setVisible(false);
            // The cast works because EditorPlugin adds this panel directly to itself; any other
            // parent would throw ClassCastException.
            EditorPlugin editorPlugin = (EditorPlugin) this.getParent();
            // Reloading the list also hides this panel, through EditorPlugin.setData.
            editorPlugin.setData();
            BGPluginClient plugin = BGPluginManagerClient.getManager_2().getPlugin(guid);
            // Four cases: not loaded and checked leads to enable, init, start; loaded and
            // unchecked leads to disable, stop, destroy. If the local state already matches the
            // checkbox, nothing changes locally.
            if (plugin == null && enable.isSelected()){
                BGPluginManagerClient.getManager_2().enablePlugin(guid);
                plugin = BGPluginManagerClient.getManager_2().getPlugin(guid);
                // The plugin is fetched again after enablePlugin. Init runs before start, and each
                // entry point is called only if the plugin provides it.
                OnInitClient initPoint = plugin.getInvokeablePoint(OnInitClient.class);
                if (initPoint != null){
                    initPoint.onInitClient();
                }
                OnStart startPoint = plugin.getInvokeablePoint(OnStart.class);
                if (startPoint!=null) {
                    startPoint.onStart();
                }
            } else if (plugin != null && !enable.isSelected()) {
                // The reference was taken before disabling, so stop and then destroy can still be
                // called on it.
                BGPluginManagerClient.getManager_2().disablePlugin(guid);
                OnStop stopPoint = plugin.getInvokeablePoint(OnStop.class);
                if (stopPoint!=null) {
                    stopPoint.onStop();
                }
                OnDestroyClient destroyPoint = plugin.getInvokeablePoint(OnDestroyClient.class);
                if (destroyPoint != null){
                    destroyPoint.onDestroyClient();
                }
                
            }
            // The event is published after every successful update, even when no plugin was
            // started or stopped.
            EventBus.publish(new UpdateMenuTolbarEvent());
        }
    }

    public void setData() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetPluginInfoConfig");
        req.setAttribute("id", getID());
        // setDocument does the status check, so a failed reply leaves the fields unchanged.
        setDocument(TransferManager.getDocument(req));
    }

    public void setDocument(Document doc) {
        if (ClientUtils.checkStatus(parentFrame, doc)) {
            Element module = XMLUtils.getElement(doc, "module");
            String enabled = module.getAttribute("enabled");
            // The box is checked only for exactly "1"; any other value, including an empty or
            // missing attribute, unchecks it.
            enable.setSelected("1".equals(enabled));

            String text = ClientUtils.linesToString((Element) XMLUtils.getNode(
                    doc, "config"));
            configData.setText(text);
        }
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
