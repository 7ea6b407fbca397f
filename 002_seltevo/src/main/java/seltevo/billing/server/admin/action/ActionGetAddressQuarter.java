/*
 * Lists quarters from address_quarter one page at a time as XML table rows, each with its id,
 * title, city title and city id, optionally filtered by a title substring and a city id. When the
 * "ufanet" setup key is non-blank and the register_group table exists, each row also carries the
 * linked group title and id. A second count query with the same filters gives the total, which is
 * stored in the page and in the allRecord attribute.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionGetAddressQuarter extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		boolean isUfanet = false;

		// проверяем возможность фильтра группы домов по значению группы
		if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group"))
		{
			isUfanet = true;
		}

		final Page page = getPage();

		final Element table = createElement(rootNode, "table");

		final Element data = createElement(table, "data");

		String query = "SELECT a.id, a.title ,a.cityid, b.title ";
		if (isUfanet)
		{
			// The group columns become result positions 5 and 6, and they are read only when
			// isUfanet holds, so the select list and the join must be added together.
			query += ", gr.id, gr.title ";
		}
		query += "FROM address_quarter AS a ";
		if (isUfanet)
		{
			query += " LEFT JOIN register_group as gr ON a.gid=gr.id ";
		}
		query += "LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

		String qname = getParameter("qname");
		int cityid = getIntParameter("cityid", -1);
		if(qname != null && !qname.isEmpty()){
			query += " AND a.title LIKE ? ";
		}
		if(cityid > 0){
			// cityid is an int and is appended directly. Only positive ids filter, so the default
			// -1 or a 0 lists quarters of every city.
			query += " AND a.cityid="+cityid;
		}
		query += " ORDER BY a.title LIMIT ?,?";
		PreparedStatement ps = con.prepareStatement(query);
		// Placeholder positions depend on whether the LIKE clause was added: with a qname, the
		// LIMIT bounds take positions 2 and 3, otherwise 1 and 2.
		int index = 1;
		if(qname != null && !qname.isEmpty()){
			// Wrapping in % on both sides makes "ov" match any title containing it.
			ps.setString(index++, "%"+qname+"%");
		}
		ps.setInt(index++, page.getPageFirstRecordNumber());
		ps.setInt(index, page.getPageSize());
		ResultSet rs = ps.executeQuery();
		while(rs.next()){
			final Element row = createElement(data, "row");
			row.setAttribute("f0", rs.getString(1));
			row.setAttribute("f1", rs.getString(2));
			// The attribute order differs from the column order: f2 gets the city title (column 4)
			// and f3 gets the city id (column 3).
			row.setAttribute("f2", rs.getString(4));
			row.setAttribute("f3", rs.getString(3));

			if (isUfanet)
			{
				row.setAttribute("f4", rs.getString(6));
				row.setAttribute("f5", rs.getString(5));
			}
		}
		rs.close();
		ps.close();
		// records keeps 100 only if the count query yields no row.
		int records = 100;
		// The count repeats the title and city filters but omits the register_group join, whatever
		// isUfanet is.
		String countQuery = "SELECT count(a.id) FROM address_quarter AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";
		if(qname != null && !qname.isEmpty()){
			countQuery += " AND a.title LIKE ? ";
		}
		if(cityid > 0){
			countQuery += " AND a.cityid="+cityid;
		}
		ps = con.prepareStatement(countQuery);
		if(qname != null && !qname.isEmpty()){
			ps.setString(1, "%"+qname+"%");
		}
		rs = ps.executeQuery();
		while(rs.next()){
			records = rs.getInt(1);
		}
		rs.close();
		ps.close();
		// The record count must be set before setPageAttribute so that the page attributes reflect
		// the total.
		page.setRecordCount(records);
		setPageAttribute(table, page);
		table.setAttribute("allRecord", String.valueOf(records));
	}
}
