package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

/**
 * Thrown by an action whose request parameters are missing or wrong.
 */
public class BGIllegalArgumentException
	extends BGException
{
	public BGIllegalArgumentException()
	{
		super( "Некорректные параметры запроса" );
	}
}
