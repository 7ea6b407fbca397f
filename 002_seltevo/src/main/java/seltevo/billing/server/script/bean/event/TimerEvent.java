package seltevo.billing.server.script.bean.event;

/**
 * Raised for the contract by the scheduled task TimerEventGenerate; the flag tells the scripts
 * which timer it is. Only the scripts handle it: type 3 is skipped by the modules.
 */
public class TimerEvent
	extends Event
{
	private final int flag;

	public TimerEvent( int cid, int flag )
	{
		super( 3, cid, 0 );
		this.flag = flag;
	}

	public int getFlag()
	{
		return flag;
	}
}
