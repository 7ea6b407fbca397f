/*
 * Lists script log entries for the current contract and module over a chosen period, page by page,
 * with a read-only viewer for one entry. The search button and page-panel changes both call
 * setData. setData builds a ContractScriptLog request from the period, module id, contract id and
 * page state, then hands the response to setDocument. setDocument fills the table, the page panel
 * and the total label from the response's "table" element. A double click copies the row's "data"
 * column into the viewer, turning each pattern match into a newline.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ContractScriptLogPanel extends BGPanel {

    /**
     * Matches the literal text "u000A". MULTILINE changes nothing here, because the pattern has no
     * ^ or $ anchors.
     */
    private Pattern line = Pattern.compile("u000A", Pattern.MULTILINE);
    private BGTable table = new BGTable();
    private JPanel tablePanel = new JPanel();
    private JPanel editorPanel = new JPanel();

    private JTextArea memo = new JTextArea();
    private BGButton close = new BGButton();
    private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays(true);
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * Rewritten by setDocument with the server's recordCount after each successful load.
     */
    private JLabel totalLabel = new JLabel("Всего записей:");

    public ContractScriptLogPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        table.setHeader(rb_name, moduleDoc, "script_log");
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });
        // The viewer stays hidden until a row is opened, and again after Close.
        editorPanel.setVisible(false);
    }

    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        Calendar now = new GregorianCalendar();
        // The period panel starts at the current date, so the first search covers a period around
        // today.
        periodPanel.setDate(now);

        JScrollPane tableScroll = new JScrollPane();
        tableScroll.setViewportView(table);

        JButton go = new JButton("Поиск");
        go.setActionCommand("go");
        go.setPreferredSize(new Dimension(100, 25));
        go.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // pagePanel.init() runs before setData, so a new search sends the page state as
                // init leaves it rather than the page last viewed.
                pagePanel.init();
                setData();
            }
        });
        pagePanel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only property changes whose name starts with "to" reload the data; other
                // page-panel properties are ignored. A null name is checked first so startsWith is
                // never called on null.
                if (evt.getPropertyName() != null && evt.getPropertyName().startsWith("to")) {
                    setData();
                }
            }
        });

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new GridBagLayout());
        filterPanel.add(new JLabel("Период"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        filterPanel.add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        filterPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 10, new Insets(0, 10, 5, 5), 0, 0));
        filterPanel.add(go, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 1), 0, 0));
        filterPanel.add(pagePanel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 1), 0, 0));

        close.setText("Закрыть");
        close.setActionCommand("close");

        editorPanel.setLayout(new GridBagLayout());

        JScrollPane memoScroll = new JScrollPane();
        memoScroll.setViewportView(memo);
        memo.setEditable(false);
        // The 180-pixel minimum height stops GridBagLayout from collapsing the viewer when the
        // table takes the space.
        memoScroll.setMinimumSize(new Dimension(0, 180));
        editorPanel.add(memoScroll, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        editorPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        editorPanel.add(close, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));        
        
        JPanel totalPanel = new JPanel(new GridBagLayout());        
        totalPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 1), 0, 0));
        totalPanel.add(totalLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 1), 0, 0));

        tablePanel.setLayout(new GridBagLayout());
        tablePanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tablePanel.add(tableScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        // The viewer sits between the table and the total row. With weighty 0, the table takes any
        // extra height.
        tablePanel.add(editorPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        tablePanel.add(totalPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));        

        add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides the viewer only for the "close" command set on the button above.
                if (e.getActionCommand().equals("close")) {
                    editorPanel.setVisible(false);
                }
            }
        });
    }

    @Override
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ContractScriptLog");
        // Both the module id and the contract id narrow the log to this panel's context.
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAttribute("start", periodPanel.getDateString1());
        request.setAttribute("end", periodPanel.getDateString2());
        // The page panel supplies the paging parameters, so page navigation reuses the same period
        // and filter.
        request.setPage(pagePanel);

        // Parsing is left to setDocument, so a document obtained elsewhere can be shown the same
        // way.
        setDocument(getDocument(request));
    }

    @Override
    public void setDocument(Document doc) {
        if (ClientUtils.checkStatus(this, doc)) {
            this.table.updateData(XMLUtils.getNode(doc, "table"));
            // The response's table element supplies the page info and the recordCount shown in the
            // total label.
            Element tableElement = XMLUtils.getElement(doc, "table");
            pagePanel.setPageInfo(tableElement);
            totalLabel.setText("Всего записей: " + tableElement.getAttribute("recordCount"));
        }
    }

    @Override
    public void editItem() {
        // Takes the "data" column of the selected row, not its id. When it is null, nothing
        // changes.
        String data = ClientUtils.getRowID(this, table, "Выберите строку!", "data");
        if (data != null) {
            // Every match of the pattern becomes a real line break before the text is shown in the
            // read-only memo.
            memo.setText(line.matcher(data).replaceAll("\n"));
            editorPanel.setVisible(true);
        }
    }

}
