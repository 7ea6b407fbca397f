package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * A tariff plan bound to a contract for a period: row of table contract_tariff.
 */
public class ContractTariff
{
	/** 0 or -1 - a new binding, not stored yet */
	private int id;
	private int contractId;
	private int tariffPlanId;
	private Calendar date1;
	/** null - open period */
	private Calendar date2;
	private String comment = "";
	private int pos;
	/** module and entity the plan is bound to; 0/0 - the contract itself */
	private int entityMid;
	private int entityId;
	/** binding this one replaced on a tariff change, 0 - none (such a change can be cancelled) */
	private int replacedFromContractTariffId;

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

	public int getTariffPlanID()
	{
		return tariffPlanId;
	}

	public void setTariffPlanID( int tariffPlanId )
	{
		this.tariffPlanId = tariffPlanId;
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

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}

	public int getEntityMid()
	{
		return entityMid;
	}

	public void setEntityMid( int entityMid )
	{
		this.entityMid = entityMid;
	}

	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId( int entityId )
	{
		this.entityId = entityId;
	}

	public int getReplacedFromContractTariffId()
	{
		return replacedFromContractTariffId;
	}

	public void setReplacedFromContractTariffId( int replacedFromContractTariffId )
	{
		this.replacedFromContractTariffId = replacedFromContractTariffId;
	}
}
