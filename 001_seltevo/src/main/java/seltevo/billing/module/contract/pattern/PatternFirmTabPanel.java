/*
 * Shows the firms as a radio table in a pattern tab: the table's rows come from the "firms" node,
 * its radio choice comes from the pattern's pfid, and the choice is sent back as the firm
 * attribute.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class PatternFirmTabPanel extends PatternBaseTabPanel {
    private static final String PFID = "pfid";
    private static final String FIRMS = "firms";
    private BGTable firmTable = new BGTable();

    public PatternFirmTabPanel(Document moduleDoc) {
        super();
        setLayout(new GridBagLayout());
        JScrollPane moduleScroll = new JScrollPane(firmTable);
        add(moduleScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The table header is built from the module document under "pattern_radio".
        firmTable.setHeader(rb_name, moduleDoc, "pattern_radio");
    }

    public void setData(Document doc) {
        firmTable.updateData(XMLUtils.getNode(doc, FIRMS));
    }


    public void setPatternData(Element pattern) {
        // If the pattern has no pfid, 0 is used, the same value that resetData applies.
        firmTable.setRadioValue(1, getIntValue(pattern, PFID, 0));
    }

    public void resetData() {
        firmTable.setRadioValue(1, 0);
    }


    public void setRequestData(Request request) {
        // Sends the table's current radio choice as the firm attribute.
        request.setAttribute("firm", firmTable.getRadioValue(0, 1));
    }
}
