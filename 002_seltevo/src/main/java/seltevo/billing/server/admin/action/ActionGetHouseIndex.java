/*
 * Finds a postal index for a street, or for a house on it, and writes it as the value attribute of
 * an "index" element. The street's own p_index is used when it is non-empty. Otherwise a single
 * registered GetIndexPoint plugin is asked, using the street id, house number and fraction. Each
 * path sets the value attribute, which is empty when nothing is found and also when more than one
 * plugin is registered before the exception is thrown.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.common.Utils;

//Система контрактов, получение почтового индекса дома
public class ActionGetHouseIndex extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		final Element indexElement = createElement(rootNode, "index");
		int streetId = getIntParameter("street_id", -1);
		// Without a street_id, the value is empty and no query runs.
		if (streetId == -1) {
			indexElement.setAttribute("value", "");
			return;
		}

		String query = "SELECT p_index FROM address_street WHERE id=? ";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, streetId);
		ResultSet rs=ps.executeQuery();

		String index=null;
		if(rs.next())
		{
			index=rs.getString(1);
		}
		ps.close();

		// The street-level index wins even when a house is given.
		if(!Utils.isEmptyString(index))
		{
			indexElement.setAttribute("value", index);
			return;
		}

		final BGPluginManagerServer pm = BGPluginManagerServer.getManager_2();

		final Collection<GetIndexPoint> points = pm.getInvokeablePoints(GetIndexPoint.class, true);
		// More than one plugin is an error: the value is set to "" first and then BGException is
		// thrown.
		if(points.size() > 1)
		{
			indexElement.setAttribute("value", "");
			throw new BGException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
		}

		GetIndexPoint finder = null;
		if(points.size() == 1)
		{
			finder = points.iterator().next();
		}

		// With no plugin, finder stays null and control falls through to the empty value.
		if(finder != null)
		{
			int houseNumber = -1;
			String houseFrac = null;

			final String houseAndFrac = getParameter("houseAndFrac", null);
			if(houseAndFrac != null)
			{
				// As in ActionGetArea, "12А" splits into house digits "12" and houseFrac "А".
				final StringBuilder digits = new StringBuilder();
				for(int i=0; i<houseAndFrac.length(); i++)
				{
					final char ch = houseAndFrac.charAt(i);
					if(!Character.isDigit(ch))
					{
						houseFrac = houseAndFrac.substring(i);
						break;
					}
					digits.append(ch);
				}

				houseNumber = Utils.parseInt(digits.toString(), 0);
			}

			// Explicit house and frac parameters override the parsed values.
			int house = getIntParameter("house", houseNumber);
			String frac = getParameter("frac", houseFrac);
			index = finder.getIndex(con, log, streetId, house, frac);
			// An empty plugin answer also falls through to the empty value.
			if(!Utils.isEmptyString(index))
			{
				indexElement.setAttribute("value", index);
				return;
			}
		}

		indexElement.setAttribute("value", "");
	}
}
