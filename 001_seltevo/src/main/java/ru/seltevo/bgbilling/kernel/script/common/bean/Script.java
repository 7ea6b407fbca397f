package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

import ru.seltevo.common.model.ListItem;

/**
 * Скрипт BeanShell: текст и сведения о его последней правке. Id и название - из ListItem, так
 * что список скриптов строится как список элементов.
 */
public class Script
	extends ListItem
{
	private String script;
	/** автор последней правки */
	private int userId;
	/** время последней правки */
	private Date timeRevision;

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
