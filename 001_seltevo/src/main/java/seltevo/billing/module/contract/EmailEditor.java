/*
 * Contract parameter editor for e-mail addresses and mailing subscriptions: a text area holds the
 * addresses, one per line, and a check tree lists mailings grouped into folders. init loads the
 * mailing tree once through setTree, which rebuilds the tree under a fixed root and records each
 * node in the mail map by id. setData then fills the addresses and tick state for the current
 * contract and parameter. updateData sends the addresses together with a comma list of ticked
 * mailing ids gathered by getMail, and then publishes a contract tree update event.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class EmailEditor extends ParameterEditor
{
    private static final String iconDir = "folder";
    private static final String iconItem = "email_go";
    /**
     * Id of the stored e-mail record, read by setData or setDocument and sent back by updateData;
     * it is "0" when the reply carries no id.
     */
    private String eid;

    private JPanel emailPanel = new JPanel();
    private JPanel groupPanel = new JPanel();

    private JTextArea email = new JTextArea();

    private DefaultTreeModel treeModel;
    private ModTreeNode treeTopNode = new ModTreeNode();
    private CheckTree infoTree = new CheckTree(treeTopNode);

    /**
     * Filled by getMail during updateData only; setData uses a separate local string of the same
     * name.
     */
    private StringBuffer buf;

    /**
     * Tree nodes keyed by numeric id, with the root under 0; a repeated id keeps the node added
     * last.
     */
    public Map<Integer, ModTreeNode> mail = new HashMap<Integer, ModTreeNode>();
    private JScrollPane jScrollPane2 = new JScrollPane();
    private JLabel jLabel1 = new JLabel();

    public EmailEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The root has type "1", so getMail never counts it as a mailing.
        treeTopNode.setAttribute("id", "0");
        treeTopNode.setAttribute("type", "1");
        treeTopNode.setText("Все рассылки");
        treeTopNode.setIcon(iconDir);

        treeModel = new DefaultTreeModel(treeTopNode);
        infoTree.setModel(treeModel);
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        emailPanel.setLayout(new GridBagLayout());
        groupPanel.setLayout(new GridBagLayout());
        emailPanel.setBorder(new BGTitleBorder(" E-Mail "));
        groupPanel.setBorder(new BGTitleBorder(" Рассылки "));
        email.setMinimumSize(new Dimension(4, 24));
        email.setPreferredSize(new Dimension(4, 24));
        jLabel1.setText("Вводите каждый адрес с новой строки.");

        this.add(emailPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        groupPanel.add(new JScrollPane(infoTree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.add(groupPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        emailPanel.add(jScrollPane2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        emailPanel.add(jLabel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        jScrollPane2.getViewport().add(email);
    }

    public void setTree()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetEmailTree");
        // The root is put in the map before the request, so it is there even when the reply fails.
        mail.put(new Integer(0), treeTopNode);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            Node info = XMLUtils.getNode(doc, "tree");

            // The old children are cleared only when the reply has child nodes; a reply with an
            // empty tree leaves the previous tree in place.
            if (info.hasChildNodes())
            {
                treeTopNode.removeAllChildren();
                treeTopNode.setSel(false);
                NodeList list = info.getChildNodes();
                for (int i = 0; i < list.getLength(); i++)
                    addNodes(treeTopNode, list.item(i));
            }
            treeModel.reload();
            ClientUtils.expandTree(this.infoTree, treeTopNode);
        }
    }

    /**
     * Copies a reply node and, recursively, its children under mainNode. Missing attributes fall
     * back to id -1, title "?", type "0" and edit "0"; type "0" marks a mailing with the email_go
     * icon, any other type a folder. The id is parsed by new Integer, so a non-numeric id throws
     * NumberFormatException and stops the rebuild.
     */
    private void addNodes(DefaultMutableTreeNode mainNode, Node addNode)
    {
        String id = XMLUtils.getAttributeValue(addNode, "id", "-1");
        String title = XMLUtils.getAttributeValue(addNode, "title", "?");
        String type = XMLUtils.getAttributeValue(addNode, "type", "0");
        String edit = XMLUtils.getAttributeValue(addNode, "edit", "0");

        String icon = "0".equals(type) ? iconItem : iconDir;
        ModTreeNode node = new ModTreeNode(title, icon);
        node.setAttribute("id", id);
        node.setAttribute("title", title);
        node.setAttribute("edit", edit);
        node.setAttribute("type", type);

        mainNode.add(node);

        mail.put(new Integer(id), node);

        NodeList list = addNode.getChildNodes();
        if (list.getLength() == 0)
            return;
        for (int i = 0; i < list.getLength(); i++)
            addNodes(node, list.item(i));
    }

    /**
     * Sends the trimmed address text and, as buf, the ids of the ticked mailings in depth-first
     * order; for example, mailing 3 ticked in one folder and mailing 7 in a later folder give
     * "3,7". The update event is published even when checkStatus reports failure, and the method
     * returns that status.
     */
    @Override
    public boolean updateData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateEmailInfo");
        request.setAttribute("pid", id);
        request.setAttribute("eid", eid);
        request.setContractID(cid);
        request.setAttribute("e-mail", email.getText().trim());
        buf = new StringBuffer();
        getMail(treeTopNode);
        request.setAttribute("buf", buf.toString());
        boolean result = ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, this));
        EventBus.publish(new UpdateContractTreeEvent(mid, cid));
        return result;
    }

    /**
     * Loads the addresses and tick state for contract cid and parameter id. If checkStatus fails,
     * the address text and eid stay unchanged, while setCodes still receives the local buf at its
     * initial value.
     */
    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("EmailInfo");
        request.setContractID(cid);
        request.setAttribute("pid", id);
        Document doc = getDocument(request);

        String buf = "";
        if (ClientUtils.checkStatus(this, doc))
        {
            email.setText(ClientUtils.linesToString(XMLUtils.getElement(doc, "email_list")));
            eid = XMLUtils.getAttributeValue(doc.getDocumentElement(), "id", "0");
            buf = XMLUtils.getAttributeValue(doc.getDocumentElement(), "buf", "");
        }

        infoTree.setCodes(buf);
        infoTree.expandPath(new TreePath(treeTopNode.getPath()));
    }

    /**
     * Appends the id of each ticked type "0" node to buf, comma separated, visiting children in
     * order; folders only pass the walk down. buf must be a fresh StringBuffer before the first
     * call, as updateData ensures.
     */
    private void getMail(ModTreeNode mainNode)
    {
        if (mainNode == null)
            return;
        if ("0".equals(mainNode.getAttribute("type")))
            if (mainNode.isSel())
            {
                if (buf.length() > 0)
                    buf.append(",");
                buf.append(mainNode.getAttribute("id"));
            }
        for (int i = 0; i < mainNode.getChildCount(); i++)
            getMail((ModTreeNode)mainNode.getChildAt(i));
    }

    /**
     * Alternative loader that takes a single address and its id from the attributes of an "email"
     * element, rather than from the email_list lines that setData uses.
     */
    public void setDocument(Document doc)
    {
        if (ClientUtils.checkStatus(this, doc))
        {
            Node address = XMLUtils.getNode(doc, "email");
            email.setText(XMLUtils.getAttributeValue(address, "email", ""));
            eid = XMLUtils.getAttributeValue(address, "id", "0");
        }
    }

    /**
     * The tree is loaded here once per init, not on each setData, so the tick codes from setData
     * apply to the last loaded tree.
     */
    @Override
    public void init(JFrame frame, String module, int mid)
    {
        super.init(frame, module, mid);
        setTree();
    }
}
