/*
 * Edits one mail dispatch of a contract: its name, addresses, days, status and type. setData loads
 * the record with getLoadAction for id, cid and moduleID. stopEdit(true) validates the fields and
 * saves them with getSaveAction. Subclasses extend it through four hooks: getExtraPanel for
 * layout, getExtraParams on load, setExtraParams on save, and getModul for the module name. Values
 * set through setType and setMid are used only by later setData and stopEdit calls, so they must
 * be set first.
 */
package seltevo.billing.module.contract;

import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractDispatchBaseEditor extends BGPanel
{
    /**
     * Set by setType. A non-null type replaces the type text from the server, and a typeId of -1
     * means typeId is not sent on save.
     */
    String type = null;
    int typeId = -1;

    JScrollPane scrollPane1 = new JScrollPane();
    JTextField dispatchName = new JTextField();
    JTextField dispatchType = new JTextField();
    JTextArea dispatchMails = new JTextArea();
    JComboBox dispatchStatus = new JComboBox();
    JTextField dispatchDW = new JTextField();
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    /**
     * The two status choices. The selected item's getObject value, 0 or 1, is sent as status.
     */
    ComboBoxItem boxItem = new ComboBoxItem(0, "неактивна");
    ComboBoxItem boxItem2 = new ComboBoxItem(1, "активна");
    List<ActionListener> actionListeners = new ArrayList<ActionListener>();
    int moduleID = -1;

    public ContractDispatchBaseEditor()
    {
        jbInit();
    }

    private void jbInit()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        JPanel panel2 = new JPanel(new GridBagLayout());

        this.setLayout(new GridBagLayout());
        // The type is display-only, so its text comes from setType or from the server.
        dispatchType.setEnabled(false);
        dispatchName.setSize(300, 12);
        dispatchType.setSize(300, 12);
        dispatchMails.setSize(300, 200);
        model.addElement(boxItem);
        model.addElement(boxItem2);
        dispatchStatus.setModel(model);
        scrollPane1.setVerticalScrollBar(new JScrollBar());
        scrollPane1.setViewportView(dispatchMails);
        panel.add(new JLabel("Название: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(dispatchName, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(new JLabel("Адреса: "), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(scrollPane1, new GridBagConstraints(1, 1, 1, 1, 0.5, 0.5
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        panel2.add(new JLabel("Тип: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel2.add(dispatchType, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        panel2.add(new JLabel("Дни: "), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel2.add(dispatchDW, new GridBagConstraints(1, 1, 1, 1, 0.5, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        panel2.add(new JLabel("Статус: "), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel2.add(dispatchStatus, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // This is called from the constructor, so a subclass override runs before that subclass's
        // fields are initialized. A returned panel occupies row 3 and spans both columns.
        JPanel extPanel = getExtraPanel();
        if(extPanel != null)
            panel2.add(extPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        this.add(panel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.5
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(panel2, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    protected JPanel getExtraPanel()
    {
        return null;
    }

    @Override
    public void setData()
    {
        Request req = new Request();

        req.setModule(getModul());
        req.setAction(getLoadAction());
        // id and cid are inherited fields and must be set before loading.
        req.setAttribute("id", id);
        req.setContractID(cid);
        req.setModuleID(moduleID);
        Document doc = getDocument(req);
        Node data = XMLUtils.getNode(doc, "data");
        // All fields are read from the data/param element. A missing attribute yields an empty
        // string through DOM getAttribute.
        Element el = XMLUtils.getElement(data, "param");
        dispatchName.setText(el.getAttribute("title"));
        if(type != null)
            dispatchType.setText(type);
        else
            dispatchType.setText(el.getAttribute("type"));
        dispatchDW.setText(el.getAttribute("dw"));
        dispatchMails.setText(el.getAttribute("mails"));
        // Status 1 selects "активна"; any other parsed value selects "неактивна".
        int st = Utils.parseInt(el.getAttribute("status"));
        if(st == 1)
            model.setSelectedItem(boxItem2);
        else
            model.setSelectedItem(boxItem);
        getExtraParams(el);
    }

    /**
     * stopEdit(false) returns true without contacting the server. stopEdit(true) returns false on
     * a blank field or when checkStatus rejects the save response.
     */
    public boolean stopEdit(boolean save)
    {
        if(save)
        {
            // Both the addresses and the days are required. A blank value shows a message and
            // returns before any request is built.
            if(dispatchMails.getText().trim() == null || dispatchMails.getText().trim().equals(""))
            {
                JOptionPane.showMessageDialog(parentFrame, "Укажите email!", "Сообщение", JOptionPane.OK_OPTION);
                return false;
            }

            if(dispatchDW.getText().trim() == null || dispatchDW.getText().trim().equals(""))
            {
                JOptionPane.showMessageDialog(parentFrame, "Заполните дни!", "Сообщение", JOptionPane.OK_OPTION);
                return false;
            }

            Request req = new Request();
            req.setModule(getModul());
            req.setAction(getSaveAction());
            req.setAttribute("id", id);
            req.setContractID(cid);
            req.setModuleID(moduleID);
            req.setAttribute("name", dispatchName.getText());
            req.setAttribute("mails", dispatchMails.getText());
            // The days text is converted by CommonDispatchUtils.setParametDW and prefixed with
            // "dw%v%".
            req.setAttribute("dw", new StringBuilder("dw%v%").append(CommonDispatchUtils.setParametDW(dispatchDW.getText())).toString());
            ComboBoxItem item = (ComboBoxItem) dispatchStatus.getSelectedItem();
            req.setAttribute("status", item.getObject());
            if(typeId != -1)
                req.setAttribute("typeId", typeId);

            // The subclass adds its own attributes after all the base ones, just before sending.
            setExtraParams(req);

            Document doc = getDocument(req);
            return ClientUtils.checkStatus(this, doc);

        }
        else
            return true;
    }

    protected String getLoadAction()
    {
        return "ContractDispatchBaseEditor";
    }

    protected void getExtraParams(Node el)
    {}

    protected void setExtraParams(Request req)
    {}

    protected String getSaveAction()
    {
        return "ContractDispatchBaseEditorUpdate";
    }

    public void addActionListener(ActionListener listener)
    {
        actionListeners.add(listener);
    }

    /**
     * Sent as the module ID in both the load and the save requests; it stays -1 until set.
     */
    public void setMid(int mid)
    {
        moduleID = mid;
    }

    public void setType(String type, int typeId)
    {
        this.type = type;
        this.typeId = typeId;
    }

    protected String getModul()
    {
        // Subclasses can override this to direct both requests to a different module.
        return "contract";
    }
}
