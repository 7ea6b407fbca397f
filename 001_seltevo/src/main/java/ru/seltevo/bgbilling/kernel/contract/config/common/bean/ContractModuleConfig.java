package ru.seltevo.bgbilling.kernel.contract.config.common.bean;

/**
 * One setting key=value of a contract for a module (row of contract_module_config), with the
 * contract's title.
 */
public class ContractModuleConfig
{
	private int contractId;
	private String contractTitle;
	private String key;
	private String value;

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
