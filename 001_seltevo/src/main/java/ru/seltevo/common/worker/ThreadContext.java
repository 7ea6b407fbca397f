package ru.seltevo.common.worker;

/**
 * Context of a worker thread: set up before the thread's work and released after it.
 */
public abstract class ThreadContext
{
	public void init()
	{
	}

	public void destroy()
	{
	}
}
