/*
 * Panel that embeds a ContractHierarchyEditor and passes data loading and the new, edit and delete
 * commands on to it. init hands the contract id, parent frame, module and mid to the editor after
 * the inherited init.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.contract.hierarchy.ContractHierarchyEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class ContractSubPanel_Hierarchy extends ContractSubPanel
{
	private ContractHierarchyEditor contractHierarchyEditor = new ContractHierarchyEditor();
	
	public ContractSubPanel_Hierarchy()
	{
		jbInit();
	}
	
	private void jbInit()
	{
		// The editor is built before it is added to the layout.
		contractHierarchyEditor.build();
		
		setLayout(new GridBagLayout());
		add(contractHierarchyEditor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	@Override
	public void setData()
	{
		contractHierarchyEditor.setData();
	}
	
	@Override
	public void init(ContractEditor editor)
	{
		// super.init runs first, and the values passed to the editor are read after it.
		super.init(editor);
		
		contractHierarchyEditor.setContractId(cid);
		contractHierarchyEditor.init(parentFrame, module, mid);
		
	}
	
	@Override
	public void newItem()
	{
		contractHierarchyEditor.newItem();
	}
	
	@Override
	public void editItem()
	{
		contractHierarchyEditor.editItem();
	}
	
	@Override
	public void deleteItem()
	{
		contractHierarchyEditor.deleteItem();
	}
	
}
