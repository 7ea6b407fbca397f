package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages shown to the customer on the balance page of the web cabinet.
 */
public class ContractWebMessagesEvent
	extends Event
{
	private final List<String> messages = new ArrayList<String>();

	public ContractWebMessagesEvent( int cid )
	{
		super( 34, cid, -1 );
	}

	public void addMessage( String message )
	{
		messages.add( message );
	}

	public List<String> getMessages()
	{
		return messages;
	}
}
