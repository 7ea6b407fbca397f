/*
 * Returns one page of streets with their city as XML rows, filtered optionally by city id, by a
 * street title substring and by a city title substring, and sorted by street title and then city
 * title. The query asks for SQL_CALC_FOUND_ROWS, and page.processFoundRows(con) is called on the
 * same connection after the result is read, before the page attributes are written.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

/**
 * Действие выбора улиц по фильтру.
 */
public class ActionGetAddressStreet extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String stname = getParameter("stname");
		String cityTitle = getParameter("city_title","");
		int cityid = getIntParameter("cityid", -1);

		Page page = getPage();

		final Element table = createElement(rootNode, "table");
		final Element data = createElement(table, "data");

		StringBuffer query = new StringBuffer();
		query.append("SELECT SQL_CALC_FOUND_ROWS a.id, a.title, a.p_index, a.cityid, b.title ");
		query.append("FROM address_street AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id<>0");

		if(cityid > 0){
			// Only a positive cityid adds this filter, so the default -1 lists every city.
			query.append(" AND a.cityid=");
			query.append(cityid);
		}

		if((stname != null) && !stname.isEmpty()){
			query.append(" AND a.title LIKE ?");
		}

		// cityTitle defaults to "", so it is never null here, and an empty value skips the city
		// filter.
		if(!cityTitle.isEmpty()){
			query.append(" AND b.title LIKE ? ");
		}

		query.append(" ORDER BY a.title, b.title LIMIT ?, ?");
		PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
		// Values must be bound in the order the clauses were appended: street title, city title,
		// then offset and page size.
		int index = 1;
		if((stname != null) && !stname.isEmpty()){
			ps.setString(index++, "%" + stname + "%");
		}
		if(!cityTitle.isEmpty()){
			ps.setString(index++, "%" + cityTitle + "%");
		}
		ps.setInt(index++, page.getPageFirstRecordNumber());
		ps.setInt(index, page.getPageSize());

		ResultSet rs = ps.executeQuery();

		while(rs.next()){
			final Element row = createElement(data, "row");
			row.setAttribute("f0", rs.getString(1));	// id
			row.setAttribute("f1", rs.getString(2));	// street title
			// The columns are read out of order, so f2 is column 5 and f4 is column 3.
			row.setAttribute("f2", rs.getString(5));	// city title
			row.setAttribute("f3", rs.getString(4));	// city id
			row.setAttribute("f4", rs.getString(3));	// street index
		}
		rs.close();

		page.processFoundRows( con );
		ps.close();

		setPageAttribute( table, page );
	}

}
