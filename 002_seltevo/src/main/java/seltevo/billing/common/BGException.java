package seltevo.billing.common;

/**
 * Error of a server action; its message is shown to the user.
 */
public class BGException
	extends BaseException
{
	public BGException( String message )
	{
		super( message );
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}

	public BGException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
