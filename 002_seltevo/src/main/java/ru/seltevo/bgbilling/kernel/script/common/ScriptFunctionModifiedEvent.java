package ru.seltevo.bgbilling.kernel.script.common;

/**
 * A script function was saved (added or changed).
 */
public class ScriptFunctionModifiedEvent
{
	private final int functionId;

	public ScriptFunctionModifiedEvent( int functionId )
	{
		this.functionId = functionId;
	}

	public int getFunctionId()
	{
		return functionId;
	}
}
