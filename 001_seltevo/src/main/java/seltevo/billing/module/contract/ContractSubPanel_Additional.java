/*
 * Panel that runs an extra server-side action on a contract and shows its report. setData asks the
 * server for the action list and fills the combo box. The Выполнить button calls doAction, which
 * checks that an action was chosen, asks for confirmation, sends the chosen id and shows the reply
 * either as plain text or as serialized HTML. After a successful action the list is loaded again.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель выполнения доп. действия над договором.
 */
public class ContractSubPanel_Additional extends ContractSubPanel {
    /**
     * Action list from the server; the chosen item's id is sent as the action_id attribute.
     */
    private BGComboBox actionCb = new BGComboBox();
    /**
     * Report output, read-only; its content type switches between plain text and HTML for each
     * reply.
     */
    private JEditorPane reportTa = new JEditorPane();

    public ContractSubPanel_Additional() {
        jbInit();
    }

    private void jbInit() {
        setLayout(new GridBagLayout());

        reportTa.setEditable(false);

        // The button is a local variable; only its listener refers to it.
        BGButton doAction = new BGButton("Выполнить");
        JPanel actionPanel = new JPanel(new GridBagLayout());
        actionPanel.setBorder(new BGTitleBorder(" Действие "));
        actionPanel.add(actionCb, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        actionPanel.add(doAction, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        JPanel reportPanel = new JPanel(new GridBagLayout());
        reportPanel.setBorder(new BGTitleBorder("Отчет"));
        reportPanel.add(new JScrollPane(reportTa), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(actionPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(reportPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        doAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doAction();
            }
        });
    }

    @Override
    public void setData() {
        // The combo box is cleared first, so a failed list request leaves it empty rather than
        // showing stale actions.
        actionCb.removeAllItems();

        Request req = new Request();
        req.setModule(module);
        req.setAction("AdditionalActionList");
        req.setContractID(cid);

        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc)) {
            Element list = XMLUtils.getElement(doc, "list");

            ClientUtils.buildComboBox(actionCb, list, "");
        }
    }

    private void doAction() {
        // A blank id means no action is chosen; the user gets an error and nothing is sent.
        String id = ClientUtils.getIDFromComboBox(actionCb);

        if (Utils.isBlankString(id)) {
            JOptionPane.showMessageDialog(this, "Выберите действие!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The request is sent only when the user answers Yes.
        if (JOptionPane.showConfirmDialog(this, "Выполнить действие?", "Выполнение доп. действия", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Request req = new Request();
            req.setModule(module);
            req.setContractID(cid);
            req.setAction("AdditionalAction");
            req.setAttribute("action_id", id);

            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc)) {

                // A "report" element is shown as plain text built from its lines; otherwise the
                // "html" element is serialized and shown as HTML.
                Element report = XMLUtils.selectElement(doc.getDocumentElement(), "report");
                if (report != null) {

                    reportTa.setContentType("text/plain");
                    reportTa.setText(ClientUtils.linesToString(report));

                } else {
                    report = XMLUtils.selectElement(doc.getDocumentElement(), "html");

                    reportTa.setContentType("text/html");

                    StringWriter sw = new StringWriter();
                    try {
                        // Writes the html element into a string: indented, encoded as windows-1251
                        // and without an XML declaration, ready for the editor pane.
                        OutputFormat format = new OutputFormat(report.getOwnerDocument());
                        format.setMediaType("text/xml");
                        format.setEncoding("windows-1251");
                        format.setIndenting(true);
                        format.setOmitXMLDeclaration(true);

                        XMLSerializer serializer = new XMLSerializer(sw, format);
                        serializer.asDOMSerializer();
                        serializer.serialize(report);
                    } catch (Exception ex) {
                        // On a serialization error the stack trace is printed and whatever was
                        // written so far is still shown.
                        ex.printStackTrace();
                    }

                    reportTa.setText(sw.toString());
                }
                
                // The action list is loaded again after a successful action, which also clears the
                // current selection.
                setData();
            }
        }
    }

}
