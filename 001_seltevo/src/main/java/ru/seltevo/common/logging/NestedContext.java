package ru.seltevo.common.logging;

import org.apache.log4j.NDC;

/**
 * Per-thread context name shown in log lines (log4j NDC, %x in a layout).
 */
public class NestedContext
{
	private NestedContext()
	{
	}

	/** Adds a name to the current thread's context. */
	public static void push( String name )
	{
		NDC.push( name );
	}
}
