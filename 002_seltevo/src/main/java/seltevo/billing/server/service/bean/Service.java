package seltevo.billing.server.service.bean;

/**
 * A service of a module instance (a row of table service).
 */
public class Service
{
	private final int id;
	private final String title;

	public Service( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}
}
