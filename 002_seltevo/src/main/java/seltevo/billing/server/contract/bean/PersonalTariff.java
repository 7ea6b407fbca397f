package seltevo.billing.server.contract.bean;

import java.util.Calendar;

/**
 * A personal tariff of a contract: its own tariff tree for a period, row of table
 * contract_tree_link.
 */
public class PersonalTariff
{
	/** 0 or below - a new tariff */
	private int id;
	private int contractId;
	private int treeId;
	private String title = "";
	private Calendar date1;
	/** null - open period */
	private Calendar date2;
	private int pos;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getTreeId()
	{
		return treeId;
	}

	public void setTreeId( int treeId )
	{
		this.treeId = treeId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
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

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}
}
