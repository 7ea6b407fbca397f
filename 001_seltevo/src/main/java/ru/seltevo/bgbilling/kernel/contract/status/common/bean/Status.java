package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A contract status that can be set: its code (0 active, 1 connecting, 2 disconnected, 3 closed,
 * 4 suspended) and the title shown for it.
 */
public class Status
	extends IdTitle
{
	public Status()
	{
	}

	public Status( int id, String title )
	{
		super( id, title );
	}
}
