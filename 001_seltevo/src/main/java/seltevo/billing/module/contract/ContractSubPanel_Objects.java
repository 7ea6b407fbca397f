package seltevo.billing.module.contract;

import seltevo.billing.module.contract.object.ContractObjectEditor;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * Section "Объекты договора" of the contract window: the contract's objects with the editor of the
 * selected one (ContractObjectEditor, module contract.object). Toolbar commands go to that editor.
 */
public class ContractSubPanel_Objects
	extends ContractSubPanel
{
	private final ContractObjectEditor objectEditor = new ContractObjectEditor();

	public ContractSubPanel_Objects()
	{
		objectEditor.build();
		setLayout( new BorderLayout() );
		add( objectEditor, BorderLayout.CENTER );
	}

	/**
	 * Called each time the section is selected; the object editor is bound to the window and the
	 * contract only the first time.
	 */
	@Override
	public void init( JFrame frame, String module, int mid )
	{
		super.init( frame, module, mid );
		if( !init )
		{
			objectEditor.init( frame, module, mid );
			objectEditor.setContractId( cid );
			init = true;
		}
	}

	@Override
	public void setContractId( int value )
	{
		super.setContractId( value );
		objectEditor.setContractId( value );
	}

	@Override
	public void setData()
	{
		objectEditor.setData();
	}

	@Override
	public void newItem()
	{
		objectEditor.newItem();
	}

	@Override
	public void editItem()
	{
		objectEditor.editItem();
	}

	@Override
	public void deleteItem()
	{
		objectEditor.deleteItem();
	}

	@Override
	public void copyItem()
	{
		objectEditor.copyItem();
	}
}
