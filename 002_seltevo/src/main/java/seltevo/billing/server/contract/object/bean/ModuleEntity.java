package seltevo.billing.server.contract.object.bean;

/**
 * What a module holds for a contract object: shown as one row of the object's module table.
 */
public class ModuleEntity
{
	private final String name;
	private final String data;
	private final String period;
	private final String comment;

	public ModuleEntity( String name, String data, String period, String comment )
	{
		this.name = name;
		this.data = data;
		this.period = period;
		this.comment = comment;
	}

	public String getName()
	{
		return name;
	}

	public String getData()
	{
		return data;
	}

	public String getPeriod()
	{
		return period;
	}

	public String getComment()
	{
		return comment;
	}
}
