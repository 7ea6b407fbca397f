package seltevo.billing.server.contract.bean;

/**
 * A contract group: row of contract_group. The id is the bit of the group in contract.gr.
 */
public class ContractGroup
{
	private int id;
	private String title = "";
	private boolean enabled;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}
}
