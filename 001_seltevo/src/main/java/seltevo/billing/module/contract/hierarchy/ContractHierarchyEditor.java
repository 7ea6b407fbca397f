package seltevo.billing.module.contract.hierarchy;

import seltevo.billing.module.common.BGPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;

/**
 * Hierarchy section of the contract card: holds a HierarchyPanel for the contract set with
 * setContractId and hands loading to it. build() lays the editor out.
 */
public class ContractHierarchyEditor
	extends BGPanel
{
	private HierarchyPanel hierarchyPanel = new HierarchyPanel();

	public void build()
	{
		setLayout( new GridBagLayout() );
		add( hierarchyPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	public void init( JFrame frame, String module, int mid )
	{
		super.init( frame, module, mid );
		hierarchyPanel.init( frame, module, mid );
	}

	@Override
	public void setContractId( int cid )
	{
		super.setContractId( cid );
		hierarchyPanel.setContractId( cid );
	}

	@Override
	public void setData()
	{
		hierarchyPanel.setData();
	}
}
