package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * A tariff group (a set of plans the contract may choose from) bound to a contract for a
 * period: row of table contract_tariff_group.
 */
public class ContractTariffGroup
{
	private int id;
	private int contractId;
	private int tariffGroupId;
	private Calendar date1;
	/** null - open period */
	private Calendar date2;
	private String comment = "";

	public int getID()
	{
		return id;
	}

	public void setID( int id )
	{
		this.id = id;
	}

	public int getContractID()
	{
		return contractId;
	}

	public void setContractID( int contractId )
	{
		this.contractId = contractId;
	}

	public int getTariffGroupID()
	{
		return tariffGroupId;
	}

	public void setTariffGroupID( int tariffGroupId )
	{
		this.tariffGroupId = tariffGroupId;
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

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
