package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A saved revision of a script text: who saved it and when, so an editor can see that its text is out of date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Revision
{
	@XmlAttribute
	private int id;
	@XmlAttribute
	private int userId;
	@XmlAttribute
	private Date timeRevision;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Date getTimeRevision()
	{
		return timeRevision;
	}

	public void setTimeRevision( Date timeRevision )
	{
		this.timeRevision = timeRevision;
	}
}
