package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

/**
 * A message for the user rather than a failure: it is shown as the request's error text and not
 * logged with a stack trace.
 */
public class BGMessageException
	extends BGException
{
	public BGMessageException( String message )
	{
		super( message );
	}
}
