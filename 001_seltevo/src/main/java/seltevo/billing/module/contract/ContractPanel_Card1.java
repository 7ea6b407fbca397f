/*
 * Shows a contract card as server-built HTML in a read-only text pane, with a button that swaps it
 * for the card's raw XML and a button panel for printing, saving and e-mailing. setData loads the
 * HTML, strips its meta tags and keeps the result in the html field. The print and save actions
 * reuse that field rather than asking the server again, so they show whatever setData last stored.
 * The XML view comes from a separate server action and is fetched again each time the panel
 * switches to it.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.print.HtmlPrinter;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;

public class ContractPanel_Card1 extends ContractPanel
{
    private JTextPane textPane = new JTextPane();
    /**
     * HTML last stored by setData after meta-tag removal; it stays null until a setData call gets
     * a reply.
     */
    private String html;
    private JPanel htmlPanel = new JPanel();
    private JButton xmlButton = new JButton();
    private CardLayout cardLayout = new CardLayout();
    /**
     * Both views are registered here under the two names below, but switching between them is done
     * by toggling the panels' visibility, not by calling cardLayout.show.
     */
    private JPanel bodyPanel = new JPanel(cardLayout);
    private JPanel xmlPanel = new JPanel();
    private JTextArea xmlText = new JTextArea();

    private static final String VIEWER_TAB = "viewer";
    private static final String XML_TAB = "xml";


    public ContractPanel_Card1(ContractEditor editor)
    {
        init(editor);
        // A failure while building the layout is only printed, which leaves the panel partly
        // built.
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());

        xmlButton.setText("XML");
        xmlButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                xmlButton_actionPerformed(e);
            }
        });

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridBagLayout());
        BGButtonPanel controlPanel = new BGButtonPanel(
            BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M);
        controlPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bGControlPanel_151_actionPerformed(e);
            }
        });
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(textPane);
        htmlPanel.setLayout(new GridBagLayout());
        htmlPanel.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        JScrollPane scrollPane = new JScrollPane(xmlText);
        xmlText.setEditable(false);
        xmlPanel.setLayout(new GridBagLayout());
        xmlPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        bodyPanel.add(htmlPanel, VIEWER_TAB);
        bodyPanel.add(xmlPanel, XML_TAB);
        htmlPanel.setVisible(true);
        xmlPanel.setVisible(false);

        // The body row takes all extra height (weighty 1.0), while the button row only stretches
        // sideways.
        add(bodyPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // The strut has weightx 1.0 and takes all spare width, which pushes the XML button and the
        // control panel to the right edge.
        bottomPanel.add(Box.createHorizontalStrut(8), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel.add(xmlButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        bottomPanel.add(controlPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

        textPane.setContentType("text/html");
        textPane.setEditable(false);
    }

    /**
     * ActionListener BG-панелькb управления
     */
    public void bGControlPanel_151_actionPerformed(ActionEvent e)
    {
        // Dispatches on the button panel's action command; a null command, or one matching none of
        // the three modes, does nothing.
        String command = e.getActionCommand();

        if(command != null)
        {
            if(BGButtonPanel.SAVE_M.equals(command))
            {
                // Writes the cached html field to the chosen file without fetching it again; a
                // write error is only printed.
                JFileChooser ch = new JFileChooser();
                if(ch.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
                {
                    try
                    {
                        ClientUtils.saveHtmlFile(html, ch.getSelectedFile());
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            else if(BGButtonPanel.EMAIL_M.equals(command))
            {
                // Only an address accepted by Utils.notEmptyString sends anything. The base card
                // request is reused with the address and a fixed subject added, and the
                // confirmation appears only when the reply passes the status check.
                String email = JOptionPane.showInputDialog(this, "Введите E-Mail", "Отправка на почту", JOptionPane.QUESTION_MESSAGE);
                if(Utils.notEmptyString(email))
                {
                    Request request = getRequest();
                    request.setAttribute("email", email);
                    request.setAttribute("email_subject", "Карточка договора");
                    if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
                        JOptionPane.showMessageDialog(this, "Письмо отправлено",
                        "Сообщение отправлено", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else if(BGButtonPanel.PRINT_M.equals(command)) // Printer
            {
                // Prints the cached HTML, not the text pane's current contents.
                new HtmlPrinter(html, 800, 600);
            }
        }
    }

    public void setData()
    {
        Request request = getRequest();
        request.setAttribute("contentType", "html");
        try
        {
            // Получаем данные с сервера
            html = TransferManager.getString(request);
            // Removes every meta tag whatever its letter case; for example, <META charset="x">
            // becomes empty. The lazy (.)+? stops at the first '>', needs at least one character
            // after "meta", and does not cross line breaks.
            html = html.replaceAll("<[Mm][Ee][Tt][Aa](.)+?>", "");
            textPane.setText(html);
        }
        catch(Exception ex)
        {
            // Any failure is only printed, and the pane keeps what it showed before.
            ex.printStackTrace();
        }
    }

    private void setXML()
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractCardXml");
        request.setAttribute("cid", cid);
        request.setAttribute("contentType", "xml");
        Document doc = TransferManager.getDocument(request, this);
        // A failed status check leaves the text area holding its previous XML, yet the caller
        // still switches to the XML panel.
        if(ClientUtils.checkStatus(getParentFrame(), doc))
        {
            StringWriter sw = new StringWriter();
            XMLUtils.serialize(doc.getDocumentElement(), sw);
            xmlText.setText(sw.toString());
        }
    }

    /**
     * Builds the base ContractCard request for this contract, which setData and the e-mail action
     * share and extend with their own attributes.
     */
    private Request getRequest()
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractCard");
        request.setAttribute("cid", cid);
        request.setAttribute("contentType", "html");
        return request;
    }

    void xmlButton_actionPerformed(ActionEvent e)
    {
        // Toggles the views. If the XML panel is hidden, the XML is fetched, the XML panel is
        // shown and the HTML panel is hidden. If the XML panel is already shown, it is hidden and
        // the HTML panel returns without any request.
        boolean visible = xmlPanel.isVisible();
        if(!visible)
            setXML();
        xmlPanel.setVisible(!visible);
        htmlPanel.setVisible(visible);
    }
}
