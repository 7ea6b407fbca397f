/*
 * Lists the use history of one IP resource as table rows. Each row holds the contract id, title
 * and comment, the formatted period and the used IP range.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * История использования ресурса
 *
 */
public class ActionIPResourceUseHistory extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		// item_id, ip1 and ip2 default to 0 and are passed to getResourceUse without checks. Only
		// resource_id is required to be positive.
		int resourceId = getIntParameter("resource_id", 0);
		int itemId = getIntParameter("item_id", 0);
		long ip1 = getLongParameter("ip1", 0);
		long ip2 = getLongParameter("ip2", 0);
		
		if (mid <= 0 || resourceId <= 0)
			throw new BGIllegalArgumentException();
		
		// The table and data elements are created before the query, so an empty history still
		// returns an empty table.
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		List<IPResourceRangeUse> resourceUseList = new IPNResourceManager(con, mid).getResourceUse(resourceId, itemId, ip1, ip2);
		
		for (IPResourceRangeUse ruse : resourceUseList)
		{
			Element row = createElement(data, "row");
			row.setAttribute("cid", String.valueOf(ruse.getContractId()));
			row.setAttribute("contract", ruse.getContractTitle());
			row.setAttribute("contract_comment", ruse.getContractComment());
			row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
			row.setAttribute("ip_range", IPUtils.convertLongIpToString(ruse.getIp1())+"-"+IPUtils.convertLongIpToString(ruse.getIp2()));
		}
	}
}
