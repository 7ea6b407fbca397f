package seltevo.billing.common;

import java.io.IOException;

/**
 * A value written out only when it is sent, straight into the target of writerClass (for example
 * a java.io.Writer).
 */
public abstract class Writable
{
	private final Class<?> writerClass;

	public Writable( Class<?> writerClass )
	{
		this.writerClass = writerClass;
	}

	/** The type of target write expects. */
	public Class<?> getWriterClass()
	{
		return writerClass;
	}

	public abstract void write( Object target )
		throws IOException;
}
