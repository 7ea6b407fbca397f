package seltevo.billing.server.contract.object.bean;

import java.util.Calendar;

import ru.seltevo.common.model.ListItem;

/**
 * An object of a contract (e.g. a flat or a connection point): row of table object. Id and title
 * come from ListItem, so object lists go straight to the client as id/title items.
 */
public class ContractObject
	extends ListItem
{
	private int contractId;
	private int typeId;
	private Calendar date1;
	/** null - open period */
	private Calendar date2;

	public ContractObject()
	{
		this.title = "";
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public void setDate1( Calendar date1 )
	{
		this.date1 = date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate2( Calendar date2 )
	{
		this.date2 = date2;
	}
}
