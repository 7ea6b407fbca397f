/*
 * Checks the mid parameter and passes mid and the optional title filter to the shared
 * buildServiceList helper, which writes under the root node.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.SQLException;

public class ActionGetServiceList
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String title = getParameter("title");
		int mid = getIntParameter("mid", -1);
		// A missing mid gives -1, and the action returns with no output.
		if( mid < 0 )
			return;
		
		buildServiceList(rootNode, mid, title);
	}
}
