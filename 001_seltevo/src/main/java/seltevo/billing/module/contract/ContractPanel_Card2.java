/*
 * Shows a contract card of a user-chosen type in a paged, zoomable viewer, and can swap it for the
 * card's raw XML. The first setData fetches the list of card types into the card box. After that,
 * each setData call and each new selection in that box requests the chosen card, loads it into the
 * viewer and resets the page panel to page 1. Saving asks the server again for the same card as
 * PDF bytes, e-mailing asks the server to send it, and printing is left to the viewer.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.AWTViewer;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;

public class ContractPanel_Card2 extends ContractPanel
{
    /**
     * The page panel counts pages from 1; pages_propertyChange converts its index for the viewer.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private AWTViewer viewer = new AWTViewer();
    /**
     * Holds zoom percentages as strings; scale_itemStateChanged parses the selected one into the
     * viewer's scale.
     */
    private JComboBox scale = new JComboBox();

    private JButton xmlButton = new JButton();
    /**
     * Holds card types from the server; each item's object becomes the type attribute of the card
     * requests.
     */
    private JComboBox card = new JComboBox();

    private CardLayout cardLayout = new CardLayout();
    private JPanel bodyPanel = new JPanel(cardLayout);
    private JPanel xmlPanel = new JPanel();
    private JTextArea xmlText = new JTextArea();

    private static final String VIEWER_TAB = "viewer";
    private static final String XML_TAB = "xml";

    public ContractPanel_Card2(ContractEditor editor)
    {
        init(editor);
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // The page panel is keyed by this class's full name,
        // seltevo.billing.module.contract.ContractPanel_Card2.
        pagePanel.setKey(getClass().getName());
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());

        xmlButton.setText("XML");
        topPanel.add(new JLabel(" Размер: "), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(scale, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Although it is added last, the page panel is placed in column 0, so it sits left of the
        // size label and the zoom box.
        topPanel.add(pagePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

        // Offers eight zoom steps, from 25 to 200 in steps of 25.
        scale.removeAllItems();
        scale.addItem("25");
        scale.addItem("50");
        scale.addItem("75");
        scale.addItem("100");
        scale.addItem("125");
        scale.addItem("150");
        scale.addItem("175");
        scale.addItem("200");
        // This selection happens before the zoom box's item listener is added further down, so it
        // never reaches the viewer; the explicit setScale(100.0) at the end of jbInit keeps the
        // box and the viewer in step.
        scale.setSelectedItem("100");

        JScrollPane scrollPane = new JScrollPane(xmlText);
        xmlText.setEditable(false);
        xmlPanel.setLayout(new GridBagLayout());
        xmlPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        bodyPanel.add(viewer, VIEWER_TAB);
        bodyPanel.add(xmlPanel, XML_TAB);
        viewer.setVisible(true);
        xmlPanel.setVisible(false);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridBagLayout());
        BGButtonPanel controlPanel = new BGButtonPanel(BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M);
        controlPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                controlActionPerformed(e);
            }
        });
        bottomPanel.add(Box.createHorizontalStrut(8), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel.add(xmlButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        bottomPanel.add(controlPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

        // Row 0 holds the card box on the left, glue with weightx 1.0 that takes the spare width,
        // and the zoom and page controls on the right. Rows 1 and 2 span all three columns, and
        // row 1 takes all extra height.
        this.add(card, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
        this.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(topPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 15), 0, 0));
        this.add(bodyPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bottomPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        // Listeners are attached only after the components are filled and laid out, so none of the
        // setup above fires them.
        xmlButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                xmlButton_actionPerformed(e);
            }
        });
        scale.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                scale_itemStateChanged(e);
            }
        });
        pagePanel.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                pages_propertyChange(e);
            }
        });
        card.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                card_itemStateChanged(e);
            }
        });

        // Дефолтное значение скейла
        viewer.setScale(100.0);
    }

    private void controlActionPerformed(ActionEvent e)
    {
        // Dispatches on the button panel's command; a null or unknown command does nothing.
        String command = e.getActionCommand();

        if(command != null)
        {
            if(BGButtonPanel.SAVE_M.equals(command))
            {
                JFileChooser ch = new JFileChooser();
                // Every existing filter, the accept-all filter included, is removed so the dialog
                // offers only PDF.
                FileFilter[] ff = ch.getChoosableFileFilters();
                if(ff != null)
                    for(int i = 0; i < ff.length; i++)
                        ch.removeChoosableFileFilter(ff[i]);

                BGFileFilter csvFilter = new BGFileFilter("pdf", "PDF");
                ch.addChoosableFileFilter(csvFilter);
                if(ch.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
                {
                    ComboBoxItem item = (ComboBoxItem)card.getSelectedItem();
                    // With no card type selected, the method returns quietly after the dialog and
                    // writes nothing.
                    if(item == null)
                        return;
                    Request request = getRequest(item);
                    // This is the same card request showCard sends, but it asks for PDF, and
                    // getBytes returns the whole reply as bytes.
                    request.setAttribute("contentType", "application/pdf");
                    byte[] out = getBytes(request);
                    String path = ch.getSelectedFile().getAbsolutePath();
                    // Adds the extension unless the path already ends in .pdf or .PDF: "card"
                    // becomes "card.pdf", while "card.Pdf" becomes "card.Pdf.pdf".
                    if(!path.endsWith(".pdf") && !path.endsWith(".PDF"))
                        path += ".pdf";
                    File file = new File(path);
                    // The stream is closed in finally even when writing fails. Any error,
                    // including failure to open the file, is printed and shown in a dialog.
                    try
                    {
                        FileOutputStream fos = new FileOutputStream(file);
                        try
                        {
                            fos.write(out);
                            fos.flush();
                        }
                        finally
                        {
                            fos.close();
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(this, "Ошибка записи файла: " + ex.getMessage(),
                            "Ошибка", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            else if(BGButtonPanel.EMAIL_M.equals(command))
            {
                String email = JOptionPane.showInputDialog(this, "Введите E-Mail", "Отправка на почту", JOptionPane.QUESTION_MESSAGE);
                // Only an address accepted by Utils.notEmptyString sends anything. The address
                // goes in the maildest attribute of the selected card's request, and the
                // confirmation appears only if the reply passes the status check.
                if(Utils.notEmptyString(email))
                {
                    ComboBoxItem item = (ComboBoxItem)card.getSelectedItem();
                    if(item == null)
                        return;
                    Request request = getRequest(item);
                    request.setAttribute("maildest", email);
                    if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
                        JOptionPane.showMessageDialog(this, "Письмо отправлено",
                            "Сообщение отправлено", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else if(BGButtonPanel.PRINT_M.equals(command))
                viewer.print();
        }
    }

    void scale_itemStateChanged(ItemEvent e)
    {
        // A combo box change fires DESELECTED for the old item and SELECTED for the new one;
        // skipping the first applies each change once.
        if(e.getStateChange() == ItemEvent.DESELECTED)
            return;

        String scaleValue = (String)scale.getSelectedItem();
        // The string is parsed as a percentage; for example, "75" gives a scale of 75.0.
        if(scaleValue != null)
            viewer.setScale(new Double(scaleValue));
    }

    void card_itemStateChanged(ItemEvent e)
    {
        // Uses the same filter as the zoom box, so each new card type loads once.
        if(e.getStateChange() == ItemEvent.DESELECTED)
            return;
        showCard();
    }

    void pages_propertyChange(PropertyChangeEvent e)
    {
        String propertyName = e.getPropertyName();
        // Only property names starting with "to" move the page. The 1-based page index is reduced
        // by one for the viewer, so page 2 shows viewer page 1.
        if(propertyName != null && propertyName.startsWith("to"))
            viewer.showPage(pagePanel.getPageIndex() - 1);
    }

    void xmlButton_actionPerformed(ActionEvent e)
    {
        // Toggles between the viewer and the XML text the same way the HTML card panel does; the
        // XML is fetched again every time the XML view is opened.
        boolean visible = xmlPanel.isVisible();
        if(!visible)
            setXML();
        xmlPanel.setVisible(!visible);
        viewer.setVisible(visible);
    }

    public void setData()
    {
        // The card types are loaded only on the first call; later calls just reload the selected
        // card.
        if(!init)
            init();
        showCard();
    }

    public void init()
    {
        // The flag is set before the request, so a failed load is not retried by later setData
        // calls.
        init = true;

        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractCard2ListTypes");
        request.setContractID(cid);

        Document doc = TransferManager.getDocument(request, this);
        if(ClientUtils.checkStatus(getParentFrame(), doc))
        {
            // Fills the card box from the reply's combo node.
            ClientUtils.buildComboBox(card, XMLUtils.selectNode(doc, "//combo"), null);
        }
    }

    public void showCard()
    {
        ComboBoxItem item = (ComboBoxItem)card.getSelectedItem();
        // With no type selected, for example when the type list failed to load, nothing is
        // requested.
        if(item != null)
        {
            Request request = getRequest(item);
            Document doc = TransferManager.getDocument(request, this);
            if(ClientUtils.checkStatus(getParentFrame(), doc))
            {
                try
                {
                    viewer.setData(doc);
                    // Paging restarts at 1 for each new card, and a card reporting 0 pages still
                    // gets a count of 1. So 3 pages gives page 1 of 3, and 0 pages gives page 1 of
                    // 1.
                    pagePanel.setPageIndex(1);
                    pagePanel.setPageCount(viewer.getNumberOfPages() > 0 ? viewer.getNumberOfPages(): 1);
                }
                catch(Exception e)
                {
                    // A failure while loading the viewer is only printed, and the page panel keeps
                    // its earlier state.
                    e.printStackTrace();
                }
            }
        }
    }

    private Request getRequest(ComboBoxItem item)
    {
        // Builds the ContractCard2 request for the chosen type. The item's object is turned into a
        // string, so an Integer 3 is sent as "3".
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractCard2");
        request.setAttribute("cid", cid);
        request.setAttribute("type", String.valueOf(item.getObject()));
        return request;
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
}
