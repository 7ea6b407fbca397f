package seltevo.billing.server.script.bean.event;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.ListItem;

/**
 * Collects the additional actions an operator may run on the contract; handlers add them.
 */
public class GetAdditionalActionListEvent
	extends Event
{
	private final List<ListItem> actionList = new ArrayList<ListItem>();

	public GetAdditionalActionListEvent( int userId, int cid )
	{
		super( 23, cid, userId );
	}

	public void addAction( int id, String title )
	{
		actionList.add( new ListItem( id, title ) );
	}

	public List<ListItem> getActionList()
	{
		return actionList;
	}

	public boolean actionAllowed( int actionId )
	{
		for( ListItem item : actionList )
		{
			if( item.getId() == actionId )
			{
				return true;
			}
		}
		return false;
	}
}
