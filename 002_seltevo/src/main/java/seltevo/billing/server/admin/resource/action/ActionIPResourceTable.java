/*
 * Streams a table of IP resource ranges straight into the HTTP response with StAX, rather than
 * through the rootNode DOM. A status of "free" selects the free ranges on on_date, and "busy"
 * selects the busy ones filtered by ip1/ip2. Any other status selects all ranges of the category
 * filtered by ip1/ip2. Each range becomes a row with its id, formatted period, both addresses in
 * dotted form and its item_id.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Список IP-адресов
 *
 */
public class ActionIPResourceTable extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {

		// The category defaults to -1, so a missing category is rejected, while category 0 passes.
		int categoryId = getIntParameter("category_id", -1);
		Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
		String status = getParameter("status");

		final String fromNumber = getParameter("range1");
		final String toNumber = getParameter("range2");
		
		final String net = getParameter("net");
		final String mask = getParameter("mask");
		
		// When net is present, ip1 and ip2 carry the network and the parsed mask instead of range
		// bounds, and maskMode tells the manager which reading applies.
		final boolean maskMode = net != null;
		
		final long ip1;
		final long ip2;
		
		if (maskMode)
		{
			ip1 = Utils.parseLong(net, 0);
			ip2 = Utils.parseLong(mask, 0);
		}
		else
		{
			ip1 = Utils.parseLong(fromNumber, 0);
			ip2 = Utils.parseLong(toNumber, 0);
		}

		// The status must be non-blank, but on_date is not validated.
		if (categoryId < 0 || mid <= 0 || isBlankString(status))
		{
			throw new BGIllegalArgumentException();
		}
		
		IPNResourceManager resourceManager;
		Iterable<IPResourceRange> resourceList = null;
		
		resourceManager = new IPNResourceManager(con, mid);
		
		if (status.equals("free"))
		{
			// The free listing ignores the ip1/ip2 filter and mask mode.
			resourceList = resourceManager.getFreeResourceIterator(categoryId, onDate);
		}
		else if (status.equals("busy"))
		{
			resourceList = resourceManager.getBusyResourceIterator(categoryId, onDate, ip1, ip2, maskMode);
		}
		else
		{
			resourceList = resourceManager.getResourceIterator(categoryId, ip1, ip2, maskMode);
		}
		
		try
		{
			request.setAttribute("contentType", "binary");
			
	    	XMLOutputFactory factory = XMLOutputFactory.newInstance();
			XMLStreamWriter w = factory.createXMLStreamWriter(response.getOutputStream(), "UTF-8");
			
			// The output structure is data[status=ok] > table > data > row.
			w.writeStartDocument("UTF-8", "1.0");
		    w.writeStartElement("data");
		    w.writeAttribute("status", "ok");
		    	w.writeStartElement("table");
		    		w.writeStartElement("data");
					
					for(IPResourceRange resource : resourceList)
					{
						w.writeStartElement("row");
						
				          w.writeAttribute("id", String.valueOf(resource.getId()));
				          w.writeAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
				          w.writeAttribute("ip1", IPUtils.convertLongIpToString(resource.getIp1()));
				          w.writeAttribute("ip2", IPUtils.convertLongIpToString(resource.getIp2()));
						  w.writeAttribute("item_id", String.valueOf(resource.getItemId()));

						  w.writeEndElement();
					}			    		
		    		
		    	// These end calls close, in order, the inner data element, the table and the outer
		    	// data element.
		    	w.writeEndElement();
		    w.writeEndElement();
		    
		    w.writeEndElement();
		    w.writeEndDocument();
		    
		    // The writer is flushed but not closed here.
		    w.flush();
		}
		catch (XMLStreamException e)
		{
			// A stream error caused by an IOException is swallowed silently, and other XML errors
			// are only printed. Neither kind is rethrown, so the action returns normally after a
			// partial write.
			if (!(e.getCause() instanceof IOException))
			{
				e.printStackTrace();
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
