/*
 * Panel that lists the module's parameters, fetched with "ListParamsInfo", with a nested
 * ListParamValuesEditor below the list. A double click on a parameter initialises the nested
 * editor with the parent frame, module and mid, and sets its id to the parameter's "id" attribute.
 * It then loads that parameter's values and shows the editor. The nested editor starts hidden, and
 * its own close button hides it again.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Список параметров.
 */
public class ListParamsEditor extends BGPanel
{
    JList params_List = new JList();
    /**
     * One instance serves every parameter; each double click re-initialises it and reloads its
     * data.
     */
    ListParamValuesEditor editor_P = new ListParamValuesEditor();

    public ListParamsEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        params_List.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    ListItem li = (ListItem)params_List.getSelectedValue();
                    // A double click on empty space, with no selection, opens nothing.
                    if (li != null)
                    {
                        editor_P.init(getParentFrame(), module, mid);
                        editor_P.setID((String)li.getAttribute("id"));
                        editor_P.setData();
                        editor_P.setVisible(true);
                    }
                }
            }
        });
        editor_P.setVisible(false);
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        // The editor row has zero weight, so the parameter list in row 0 takes all extra space.
        this.add(editor_P, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(new JScrollPane(params_List), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("ListParamsInfo");
        Document doc = getDocument(req);
        // The list is filled from the "params" node only when checkStatus accepts the reply.
        if(ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(params_List, XMLUtils.selectNode(doc, "//params"));
    }
}
