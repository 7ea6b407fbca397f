/*
 * Shows the usage history of one number resource as XML table rows. Each usage record becomes a
 * row with the contract id, contract title and comment, the usage period, and the reserve date.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceUseHistory extends ActionBase
{	
	@Override
	public void doAction() throws SQLException, BGException
	{		
		// The default of 0 makes a missing resource_id fail the positive check below, so the
		// manager is never queried with it.
		int resourceId = getIntParameter("resource_id", 0);				
				
		if(mid <= 0 || resourceId <= 0)
	    	throw new BGIllegalArgumentException();
	    	    	
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");
							
		// Records are written in the order getResourceUse returns them, and no sorting is applied
		// here.
		List<NumberResourceUse> resourceUseList = new NumberResourceUseManager(con,mid).getResourceUse(resourceId);						
		
		for(NumberResourceUse ruse : resourceUseList) {
			Element row = createElement(data,"row");
			row.setAttribute("cid", String.valueOf(ruse.getContractId()));
			row.setAttribute("contract", ruse.getContractTitle());
			row.setAttribute("contract_comment", ruse.getContractComment());
			row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
			row.setAttribute("reserve", TimeUtils.formatDate(ruse.getDateReserve()));
		}
	}
}
