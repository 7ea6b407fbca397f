package seltevo.billing.module.contract;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * Section "Параметры договора" of the contract window: the contract's parameters of the chosen
 * group with their editors and value history (ContractParamPanel).
 */
public class ContractSubPanel_Parameters
	extends ContractSubPanel
{
	private final ContractParamPanel paramPanel = new ContractParamPanel();

	public ContractSubPanel_Parameters()
	{
		setLayout( new BorderLayout() );
		add( paramPanel, BorderLayout.CENTER );
	}

	/**
	 * Called each time the section is selected; the parameter panel is bound to the contract only
	 * the first time, since it builds its editors then.
	 */
	@Override
	public void init( JFrame frame, String module, int mid )
	{
		super.init( frame, module, mid );
		if( !init )
		{
			paramPanel.init( frame, module, mid, cid );
			init = true;
		}
	}

	@Override
	public void setContractId( int value )
	{
		super.setContractId( value );
		paramPanel.setContractId( value );
	}

	@Override
	public void setData()
	{
		// The window loads its first section before selecting it, i.e. before init.
		if( !init )
		{
			init( parentFrame, module, mid );
		}
		paramPanel.setData();
	}
}
