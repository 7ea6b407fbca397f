package ru.seltevo.bgbilling.kernel.resource.common;

import seltevo.billing.common.BGException;

import java.util.Date;

import javax.jws.WebService;

/**
 * Web service of number resources: reserving a number until a date.
 */
@WebService
public interface WSNumberResource
{
	/**
	 * Puts the number resource into reserve until dateReserve (or moves the date of its reserve)
	 * with a comment.
	 */
	void setReserveDate( int resourceId, Date dateReserve, String comment )
		throws BGException;

	/**
	 * Clears the reserve of the number resource.
	 */
	void removeReserveDate( int resourceId )
		throws BGException;
}
