package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * A use of a number resource, with its reservation after the use ends.
 */
public class NumberResourceUse
	extends ResourceUseManager.ResourceUse
{
	private Date dateReserve;
	private String comment;
	private int userId;

	public Date getDateReserve()
	{
		return dateReserve;
	}

	public void setDateReserve( Date dateReserve )
	{
		this.dateReserve = dateReserve;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * The user who reserved the number.
	 */
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
