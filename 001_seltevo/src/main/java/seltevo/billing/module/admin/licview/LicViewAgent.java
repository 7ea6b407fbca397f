/*
 * Builds the "view licenses" tab, which shows one box per licensed module in a grid four boxes
 * wide. The constructor lays out the grid and then calls setData. setData sends a "LicView"
 * request to the admin.licview module. If the reply passes the status check, updateModulsInfo
 * turns each "modul…" child of the reply's "table" node into a ModulesLicenseInfo panel and adds
 * it to the grid.
 */
package seltevo.billing.module.admin.licview;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

final class LicViewAgent extends BGTabPanel {
    // Информация по лицензиям
    private JPanel panelLic = new JPanel();

    public LicViewAgent(JFrame parentFrame) {
        super("licviewAgent", "Просмотр лицензий");
        this.parentFrame = parentFrame;
        module = "admin.licview";
        try {
            // A layout failure is only printed, and construction goes on, so setData still queries
            // the server.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setData();
    }

    private void jbInit() throws Exception {
        // A row count of zero lets the grid add rows as needed, four cells per row with 10-pixel
        // gaps, so nine modules fill three rows.
        panelLic.setLayout(new GridLayout(0, 4, 10, 10));
        // The 1x1 grid makes the scroll pane fill the whole tab.
        setLayout(new GridLayout(1, 1));
        add(new JScrollPane(panelLic),
                new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Заполнить данные по лицензиям
     */
    @Override
    public void setData() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("LicView");
        Document doc = TransferManager.getDocument(req);
        // When the status check fails, the panel keeps whatever it showed before.
        if (ClientUtils.checkStatus(this, doc))
            updateModulsInfo(XMLUtils.getNode(doc, "table"));
    }

    /**
     * Обновить информацию по модулям
     */
    private void updateModulsInfo(Node node) {
        // Old boxes are removed first, so calling setData again replaces the list instead of
        // appending to it.
        panelLic.removeAll();

        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Element n = (Element) nl.item(i);
            if (n.getNodeName().startsWith("modul")) {
                String moduleName = n.getAttribute("name");
                Calendar moduleDateAvail = TimeUtils.convertStringToCalendar(n.getAttribute("dateavail"));
                // Both counters must be integer strings, or parseInt throws NumberFormatException.
                // A maxclient of 0 is shown as unlimited by ModulesLicenseInfo.
                int moduleMaxClient = Integer.parseInt(n.getAttribute("maxclient"));
                int moduleCurClient = Integer.parseInt(n.getAttribute("curclient"));
                // The current count comes before the maximum, which matches the constructor's
                // parameter order.
                ModulesLicenseInfo newmi = new ModulesLicenseInfo(moduleName, moduleDateAvail,
                        moduleCurClient, moduleMaxClient);
                panelLic.add(newmi);
            }
        }
        // revalidate makes the grid lay out again after its children changed.
        panelLic.revalidate();
    }
}
