package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * A behaviour script bound to a contract for a period: row of table contract_script.
 */
public class ContractScript
{
	private int id;
	private int contractId;
	private int scriptId;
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

	public int getScriptID()
	{
		return scriptId;
	}

	public void setScriptID( int scriptId )
	{
		this.scriptId = scriptId;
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
