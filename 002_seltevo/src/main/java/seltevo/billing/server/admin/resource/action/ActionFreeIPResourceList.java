/*
 * Lists the free IP ranges of a category on a date as items under a "list" element, in one of two
 * modes. When a mask parameter is present, each free range is cut into consecutive subnets of the
 * requested prefix length by subnet. Otherwise each range that holds at least rangeSize addresses
 * is reported, cut down to exactly rangeSize addresses when rangeSize is positive. The free ranges
 * come from IPNResourceManager, using the connection and module id held by ActionBase.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Список доступных ресурсов
 *
 */
public class ActionFreeIPResourceList extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {

		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		int categoryId = getIntParameter("category_id", 0);

		if (mid <= 0 || date == null || categoryId < 0)
		{
			throw new BGIllegalArgumentException();
		}
		
		final String fromNumber = getParameter("range1");
		final String toNumber = getParameter("range2");
		
		final String net = getParameter("net");
		final String mask = getParameter("mask");
		
		// Mask mode depends only on the mask parameter, so a net given without a mask still runs
		// in range mode.
		final boolean maskMode = mask != null;
		
		final long ip1;
		long ip2;
		
		if (maskMode)
		{
			// In mask mode ip1 holds the network and ip2 the prefix length, and a value that
			// cannot be parsed becomes 0.
			ip1 = Utils.parseLong(net, 0);
			ip2 = Utils.parseLong(mask, 0);
		}
		else
		{
			ip1 = Utils.parseLong(fromNumber, 0);
			ip2 = Utils.parseLong(toNumber, 0);
		}
		
		final String rangeSizeString = getParameter("rangeSize");
		final int rangeSize = getIntParameter("rangeSize", 0);
		
		// A request without rangeSize is rejected unless it is in mask mode and its net parses to
		// 0 or less.
		if (rangeSizeString == null && (!maskMode || ip1 > 0))
		{
			throw new RuntimeException("TODO?");
		}
		
		Iterable<IPResourceRange> ranges = new IPNResourceManager(con, mid).getFreeResourceIterator(categoryId, date);
		
		Element list = createElement(rootNode, "list");
			
		if (maskMode)
		{
			// A prefix of 0 or less, from an absent or unparsable mask, falls back to 32, which
			// gives single-address subnets.
			if (ip2 <= 0)
				ip2 = 32;
			
			for (IPResourceRange range : ranges)
			{
				long address1 = range.getIp1();
				long address2 = range.getIp2();
				
				// The number of subnets per free range is capped by the module setting
				// ip.resource.subnet.free.max, and is unlimited when that setting is absent.
				subnet(address1, address2, (short)ip2, list, moduleSetup.getInt("ip.resource.subnet.free.max", Integer.MAX_VALUE));
			}
		}
		else
		{
			for (IPResourceRange range : ranges)
			{
				long address1 = range.getIp1();
				long address2 = range.getIp2();
				
				// A range from 10 to 13 holds 4 addresses, so with rangeSize 8 it is skipped. With
				// rangeSize 0 no range is skipped, because every range holds at least one address.
				if (address2 - address1 + 1 < rangeSize)
					continue;
				
				// With the range 10 to 13 and rangeSize 2, the item covers 10 to 11, taken from
				// the start of the free range.
				if (rangeSize > 0)
					address2 = address1 + rangeSize - 1;
				
				String saddr1 = IPUtils.convertLongIpToString(address1);
				String saddr2 = IPUtils.convertLongIpToString(address2);
				
				String addr = saddr1+" - "+saddr2;
				
				Element item = addListItem(list, addr, addr);
				item.setAttribute("hostMin", saddr1);
				item.setAttribute("hostMax", saddr2);			
			}
		}
	}
	
	/**
	 * Asks IPUtils.subnet again and again for the next subnet of the given prefix inside
	 * address1..address2, adding one item for each. It stops when IPUtils.subnet returns null or
	 * when max items have been added for this range.
	 */
	private void subnet(long address1, long address2, short bitmask, Element list, int max)
    {
		IPUtils.Netv4 netv4;
		int i = 0;
		
		while (i < max && (netv4 = IPUtils.subnet(address1, address2, bitmask)) != null)
		{
			String smask = IPUtils.convertLongIpToString(netv4.netmask);
			String saddr = IPUtils.convertLongIpToString(netv4.address);
			String snet = IPUtils.convertLongIpToString(netv4.network);
			
			String hostMin = IPUtils.convertLongIpToString(netv4.hostMin);
			String hostMax = IPUtils.convertLongIpToString(netv4.hostMax);
			
			// The label takes the form "network/prefix (netmask : hostMin - hostMax)".
			String addr = snet+"/"+netv4.bitmask+" ("+ smask +" : "+hostMin+" - "+hostMax+")";
			
			Element item = addListItem(list, addr, addr);
			item.setAttribute("bitmask", String.valueOf(netv4.bitmask));
			item.setAttribute("netmask", smask);
			item.setAttribute("net", saddr);
			item.setAttribute("hostMin", hostMin);
			item.setAttribute("hostMax", hostMax);
			
			// Moving address1 past this subnet's hostMax makes the next call search only the
			// addresses that follow it.
			address1 = netv4.hostMax+1;
			++i;
		}
    }
}
