/*
 * Panel that shows which groups a contract belongs to, as a table with a checkbox column. setData
 * loads the groups from the server and setDocument fills the table. A model listener sends
 * UpdateContractGroup or ClearContractGroup for each checkbox change and publishes an
 * UpdateContractTreeEvent. The inherited fl flag is set while the table is filled, so loading
 * sends no updates.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель просмотра/редактирования привязки договора к группам.
 */
public class ContractSubPanel_Group extends ContractSubPanel
{
	/**
	 * Only column 1, the checkbox, is editable; column 0 holds the group id, which the listener
	 * reads as a String.
	 */
	private final boolean[] cellEditable = new boolean[]{false, true, false};
	TableContractGroup tableContractGroup = new TableContractGroup();
	
	public ContractSubPanel_Group()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		tableContractGroup.setCellEditable(cellEditable);
		
		((DefaultTableModel)tableContractGroup.getModel()).addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e)
			{
				// fl is true while setDocument fills the table, so changes made by loading are not
				// sent back to the server.
				if(!fl)
				{
					// Only the first changed row is handled; a single checkbox edit changes one
					// row.
					int row = e.getFirstRow();
					
					Boolean value = (Boolean)tableContractGroup.getValueAt(row, 1);
					String groupId = (String)tableContractGroup.getValueAt(row, 0);
					
					// Checked links the contract to the group; unchecked removes the link.
					if(value)
					{
						updateData("UpdateContractGroup", groupId);
					}
					else
					{
						updateData("ClearContractGroup", groupId);
					}
					EventBus.publish(new UpdateContractTreeEvent(mid, cid));
				}
			}
		});
	}
	
	private void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());
		
		add(new JScrollPane(tableContractGroup), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("ContractGroup");
		request.setContractID(cid);
		
		setDocument(getDocument(request));
	}
	
	@Override
	public void setDocument(Document doc)
	{
		if(ClientUtils.checkStatus(this, doc))
		{
			// Set around the table fill so the model listener ignores the rows being loaded.
			fl = true;
			
			tableContractGroup.setData(XMLUtils.getNode(doc, "groups"));
			
			fl = false;
		}
	}
	
}
