package seltevo.billing.server.tariff.bean;

/**
 * A tariff plan: row of table tariff_plan.
 */
public class TariffPlan
{
	private int id;
	private String title = "";
	/** actual: the plan may be given to contracts */
	private boolean used;
	/** gr: mask of the contract groups the plan is offered to */
	private long groups;
	/** face: kind of contract the plan is offered to */
	private int face;
	/** pattern: mask of the contract titles the plan is offered to */
	private String pattern = "";

	public int getID()
	{
		return id;
	}

	public void setID( int id )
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

	public boolean isUsed()
	{
		return used;
	}

	public void setUsed( boolean used )
	{
		this.used = used;
	}

	public long getGroups()
	{
		return groups;
	}

	public void setGroups( long groups )
	{
		this.groups = groups;
	}

	public int getFace()
	{
		return face;
	}

	public void setFace( int face )
	{
		this.face = face;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern( String pattern )
	{
		this.pattern = pattern;
	}
}
