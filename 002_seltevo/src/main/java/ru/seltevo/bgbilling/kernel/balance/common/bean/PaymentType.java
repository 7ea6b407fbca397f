package ru.seltevo.bgbilling.kernel.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A node of the payment types tree (contract_payment_types): type 0 is a payment type, 1 a folder;
 * parent is the folder it is in (0 - the root); flag 1 marks a type that can't be chosen for a
 * payment entered by hand.
 */
public class PaymentType
	extends IdTitle
{
	private int type;
	private int flag;
	private int parent;

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public int getFlag()
	{
		return flag;
	}

	public void setFlag( int flag )
	{
		this.flag = flag;
	}

	public int getParent()
	{
		return parent;
	}

	public void setParent( int parent )
	{
		this.parent = parent;
	}
}
