package ru.seltevo.common.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Id and title pair; lists and combo boxes show the title. In XML both are attributes, as in the
 * items of a result list.
 */
public class IdTitle
	implements Id
{
	protected int id;
	protected String title;

	public IdTitle()
	{
	}

	public IdTitle( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	@Override
	@XmlAttribute
	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	@XmlAttribute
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
