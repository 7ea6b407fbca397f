package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

/**
 * Скрипт BeanShell: текст и сведения о его последней правке.
 */
public class Script
{
	private int id;
	private String title;
	private String script;
	/** автор последней правки */
	private int userId;
	/** время последней правки */
	private Date timeRevision;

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

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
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

	/**
	 * Id, author and time of the current revision, as the editors compare them before saving.
	 */
	public Revision getRevision()
	{
		Revision result = new Revision();
		result.setId( id );
		result.setUserId( userId );
		result.setTimeRevision( timeRevision );
		return result;
	}
}
