/*
 * A Swing panel for managing groups: a list of groups on the left, and on the right a prompt label
 * or a GroupEditor, switched through a CardLayout. setData sends a "GroupList" request and
 * rebuilds the list from the reply. Creating, deleting and opening a group each send a request
 * built with this panel's module, and successful creates and deletes reload the list. Opening a
 * group passes its id to the editor, which loads its own data before its card is shown. init
 * forwards frame, module and mid to the editor too, so both panels send requests to the same
 * module.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class GroupManager
    extends BGPanel
{
    /**
     * The editor holds a reference back to this panel and shares the right-hand card area with the
     * prompt label.
     */
    private GroupEditor editor = new GroupEditor(this);
    private CardLayout cardLayout = new CardLayout();
    private JPanel rightPanel = new JPanel();
    private JList groupList = new JList();

    public GroupManager()
    {
        jbInit();
        // The panel starts on the prompt card, so the editor stays hidden until a group is chosen.
        cardLayout.show(rightPanel, "label");
    }

    private void jbInit()
    {
        JSplitPane mainSplit = new JSplitPane();
        JScrollPane listScroll = new JScrollPane();
        JPanel leftPanel = new JPanel(new GridBagLayout());
        JPanel labelPanel = new JPanel(new GridBagLayout());

        mainSplit.setDividerSize(4);
        mainSplit.setLeftComponent(leftPanel);
        mainSplit.setRightComponent(rightPanel);
        // The list column starts 200 pixels wide.
        mainSplit.setDividerLocation(200);
        listScroll.setViewportView(groupList);
        leftPanel.setBorder(new BGTitleBorder(" " + "Группы" + " "));
        leftPanel.add(listScroll,
                      new GridBagConstraints(0, 0, 1, 1, 1, 1,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        labelPanel.add(new JLabel("Выберите группу"),
                       new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        rightPanel.setLayout(cardLayout);
        // The card names "editor" and "label" are the keys that every cardLayout.show call uses,
        // so renaming a card means changing those calls as well.
        rightPanel.add(editor, "editor");
        rightPanel.add(labelPanel, "label");

        groupList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Any click opens the selected group, whether single or double; a click with
                // nothing selected does nothing because editItem checks for null.
                editItem();
            }
        });
        setLayout(new GridBagLayout());
        add(mainSplit,
            new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    @Override
    public void setData()
    {
        Request request = new Request();

        request.setModule(module);
        request.setAction("GroupList");

        Document doc = TransferManager.getDocument(request);
        // The list is rebuilt only when checkStatus accepts the reply; otherwise it keeps its
        // previous contents.
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(groupList, XMLUtils.getElement(doc, "list"));
    }

    @Override
    public void init(JFrame frame,
                     String module,
                     int mid)
    {
        super.init(frame, module, mid);

        editor.init(frame, module, mid);
    }

    @Override
    public void deleteItem()
    {
        ListItem item
                    = (ListItem)groupList.getSelectedValue();

        // Because of the short-circuit, the confirmation dialog appears only when a group is
        // selected.
        if (item != null && JOptionPane.showConfirmDialog(this,
            "Удалить группу?", "Удаление",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            Request requset = new Request();

            requset.setModule(module);
            requset.setAction("DeleteGroup");
            requset.setAttribute("id", item.getAttribute("id"));

            if (ClientUtils.checkStatus(this,
                TransferManager.getDocument(requset)))
            {
                // The list is reloaded only after the server accepts the delete.
                setData();
            }
        }
    }

    @Override
    public void editItem()
    {
        ListItem item = (ListItem)groupList.getSelectedValue();

        // The id attribute is cast to String and passed to the editor unchanged.
        if (item != null)
            edit((String)item.getAttribute("id"));
    }

    @Override
    public void newItem()
    {
        Request req = new Request();

        req.setModule(module);
        req.setAction("UpdateGroup");
        // The request sends id 0 with a default title, and the id to edit is read from the root
        // element of the reply.
        req.setAttribute("id", 0);
        req.setAttribute("title", "Новая группа");

        Document doc = TransferManager.getDocument(req);

        if (ClientUtils.checkStatus(this, doc))
        {
            // The list is reloaded first so the new group appears in it, and then the group is
            // opened in the editor.
            setData();

            String id = doc.getDocumentElement().getAttribute("id");

            edit(id);
        }
    }

    private void edit(String id)
    {
        // setID must come before setData so the editor loads the right group, and the card
        // switches only after the data is loaded.
        editor.setID(id);
        editor.setData();

        cardLayout.show(rightPanel, "editor");
    }
}
