package ru.seltevo.common.model;

/**
 * An entry of a list sent to the client as an item with id and title.
 */
public class ListItem
{
	protected int id;
	protected String title;

	public ListItem()
	{
	}

	public ListItem( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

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

	@Override
	public String toString()
	{
		return title;
	}
}
