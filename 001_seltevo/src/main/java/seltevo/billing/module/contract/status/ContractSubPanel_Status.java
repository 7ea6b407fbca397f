/*
 * Shows a contract's status periods and the history of status changes, and lets the user apply a
 * new status. The constructor builds the layout and then sets both table headers from the module
 * description. setData refreshes the status control and runs two separate requests for the
 * contract id, one per table. changeStatus checks the start date and sends the change to the
 * status web service. Only when that call succeeds does it reload the panel and publish a
 * contract-tree update.
 */
package seltevo.billing.module.contract.status;

import seltevo.billing.common.BGException;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractSubPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.WSContractStatusMonitor;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Вкладка: Список статусов договора.
 */
public class ContractSubPanel_Status extends ContractSubPanel
{
	/**
	 * Top table of status periods; its header comes from the "contract_status" entry in the
	 * constructor.
	 */
	private BGTable             table			= new BGTable();
	private StatusControlPanel  statusControl	= new StatusControlPanel();
	/**
	 * Bordered container for the history table, placed in the lower half of the split pane.
	 */
	private BGPanel logPanel					= new BGPanel();
	private BGTable logTable                 	= new BGTable();
	
	public ContractSubPanel_Status()
	{
		jbInit();
		
		table.setHeader( rb_name, moduleDoc, "contract_status");
		logTable.setHeader( rb_name, moduleDoc, "contract_status_log");
	}
	
	private void jbInit()
	{
		setLayout(new GridBagLayout());
		
		// Vertical split puts the status table above the history so the user can resize the two.
		BGSplitPane splitPane = new BGSplitPane(BGSplitPane.VERTICAL_SPLIT);
		splitPane.setTopComponent(new JScrollPane(table));
		splitPane.setBottomComponent(logPanel);
		
		// Row 0 holds the control panel with zero weights, so it only stretches across; row 1 has
		// weight 1.0 and takes all the extra space.
		add(statusControl,	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(splitPane,		new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		logPanel.setLayout(new GridBagLayout());
		logPanel.add(new JScrollPane(logTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		BGSwingUtilites.wrapBorder(logPanel, "История изменения статусов");    		
		
		// Pressing apply in the control panel is the only path into changeStatus.
		statusControl.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				changeStatus();
			}
		});
	}
	
	public void init(ContractEditor editor)
	{
		super.init(editor);
	}
	
	public void setData()
	{
		// The control panel refreshes itself before the tables are requested.
		statusControl.performAction("refresh");

		//Таблица статусов
		Request req = new Request();
		req.setModule(module);
		req.setAction("ContractStatusTable");
		req.setContractId(cid);

		Document doc = getDocument(req);
		// Each request is checked on its own: if the status table fails, it keeps its old rows and
		// the history is still loaded.
		if (ClientUtils.checkStatus(this, doc))
			table.updateData(XMLUtils.selectElement(doc, "//table"));

		// Журнал действий
		req = new Request();
		req.setModule(module);
		req.setAction("ContractStatusLog");
		req.setContractId(cid);

		doc = getDocument(req);
		if (ClientUtils.checkStatus(this, doc))
		{
			// The history panel is shown only after a successful log load; nothing in this class
			// hides it again.
			logPanel.setVisible(true);
			logTable.updateData(XMLUtils.selectElement(doc, "//table"));
		}
	}

	//Применяет новый статус
	private void changeStatus()
	{
		// Only the start date is required; the end date and comment are passed as they are, even
		// when empty.
		if(statusControl.getDateFrom() == null)
		{
			JOptionPane.showMessageDialog(this, "Укажите начало периода", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The service takes an array of contract ids; a one-element array limits the change to
		// this contract.
		int[] cids = new int[]{ cid };
		
		try
		{
			getContext().getPort( WSContractStatusMonitor.class )
				.changeContractStatus(cids, statusControl.getStatusId(), statusControl.getDateFrom(), statusControl.getDateTo(), statusControl.getComment());
		} catch (BGException e)
		{
			// A failed change is reported to the user; the panel is not reloaded and no tree event is
			// published.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The reload comes before the event, so this panel already shows the new status when the
		// tree updates for the module and contract.
		setData();
		EventBus.publish(new UpdateContractTreeEvent(mid, cid));
	}
}
