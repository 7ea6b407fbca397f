package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.AdditionalContractAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the additional actions the customer may run on the contract in the web cabinet;
 * handlers add them.
 */
public class GetAdditionalWebActionListEvent
	extends Event
{
	private final List<AdditionalContractAction> actionList = new ArrayList<AdditionalContractAction>();

	public GetAdditionalWebActionListEvent( int cid )
	{
		super( 25, cid, -1 );
	}

	public void addAction( AdditionalContractAction action )
	{
		actionList.add( action );
	}

	public List<AdditionalContractAction> getActionList()
	{
		return actionList;
	}

	public boolean actionAllowed( int actionId )
	{
		for( AdditionalContractAction action : actionList )
		{
			if( action.getId() == actionId )
			{
				return true;
			}
		}
		return false;
	}
}
