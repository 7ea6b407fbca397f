/*
 * Shows a contract's tariff plans in a table and embeds a hidden ContractTariffPlanEditor below
 * it. setData loads the rows from the server with the "ContractTariffPlans" action for the current
 * cid. newItem and editItem set the editor's contract and id, load it and make it visible. A
 * double left-click on a row runs editItem. deleteItem asks for confirmation, sends
 * "DeleteContractTariffPlan", publishes a contract tree update and reloads the table.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ContractCommonTariff extends BGPanel
{
    private BGTable table = new BGTable();
    private ContractTariffPlanEditor editor = new ContractTariffPlanEditor();

    /**
     * A failure in jbInit is only printed, so the header is still set even if the layout is
     * incomplete.
     */
    public ContractCommonTariff() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Column headers come from the "tariff" definition, using the inherited rb_name and
        // moduleDoc fields.
        table.setHeader(rb_name, moduleDoc, "tariff");
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                tableTariffPlans_mouseClicked(e);
            }
        });

        JScrollPane jScrollPane = new JScrollPane();

        // The table's row has weighty 1.0, so it takes all extra height. The editor's row has
        // weighty 0.0, so the editor keeps its preferred height when it is shown.
        this.add(jScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(editor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        jScrollPane.setViewportView(table);

        // The editor stays hidden until newItem or editItem makes it visible.
        editor.setVisible(false);
    }

    @Override
    public void init(JFrame _parentFrame, String _module, int _mid)
    {
        super.init(_parentFrame, _module, _mid);
        // The editor is initialised with the shell's main frame rather than _parentFrame, but with
        // the same module and mid.
        editor.init(ShellFrame.getFrame(), _module, _mid);
    }

    @Override
    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ContractTariffPlans");
        request.setContractID(cid);

        // The response goes through setDocument, so the status check applies to it.
        setDocument(getDocument(request));
    }

    @Override
    public void setDocument(Document doc)
    {
        // When checkStatus rejects the response, the table keeps its previous rows.
        if (ClientUtils.checkStatus(this, doc))
        {
            table.updateData(XMLUtils.getNode(doc, "table"));
        }
    }

    @Override
    public void newItem()
    {
        editor.setContractId(cid);
        // The id "new" is what distinguishes creating a plan from editing an existing row id.
        editor.setID("new");
        editor.setData();
        editor.setVisible(true);
    }

    @Override
    public void editItem()
    {
        String id = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");
        // If no row is chosen, nothing is sent and the editor is left unchanged.
        if(id == null)
            return;

        editor.setContractId(cid);
        editor.setID(id);
        editor.setData();
        editor.setVisible(true);
    }

    @Override
    public void deleteItem()
    {
        String id = ClientUtils.getRowID(this, table, "Выберите строку для удаления");
        if(id == null)
            return;

        if(ClientUtils.confirmDelete(parentFrame, ""))
        {
            Request request = new Request();

            // The module is fixed to "contract" here, not taken from the module field used by
            // setData.
            request.setModule("contract");
            request.setAction("DeleteContractTariffPlan");
            request.setAttribute("id", id);
            request.setContractID(cid);

            ClientUtils.checkStatus(parentFrame, getDocument(request));

            // The tree update is published after any confirmed delete, whatever checkStatus
            // returned.
            EventBus.publish(new UpdateContractTreeEvent(0, cid));
        }

        // The reload runs even when deletion was not confirmed.
        setData();
    }

    private void tableTariffPlans_mouseClicked(MouseEvent e)
    {
        // Only clicks that include the left button pass this check, and only a double click opens
        // the editor.
        if((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
            return;

        if (e.getClickCount() == 2)
        {
            editItem();
        }
    }
}
