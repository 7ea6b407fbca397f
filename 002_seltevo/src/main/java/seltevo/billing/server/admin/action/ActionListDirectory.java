/*
 * Lists entries of a directory table; getTable maps the "mode" parameter to the table name, and
 * each mode shapes the XML differently. Mode 4 adds a title, the table's rows and a per-parameter
 * binding list. Modes 0, 1 and 10 build a nested tree through addChilds, and mode 9 lists type-0
 * rows. Mode 8 with a "table" parameter fills a data block, mode 17 adds a third column, and any
 * other mode gets a flat id/title list without id 0. The directory element is created first, so it
 * exists even when getTable returns null.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionListDirectory extends ActionDirectoryBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		final Element directory = createElement(rootNode, "directory");
		int mode = getIntParameter("mode", -1);
		String table = getTable(mode);

		// A null table ends the action, leaving only the empty directory element in the response.
		if (table == null)
		{
			return;
		}

		if (mode == 4)
		{
			// "парамаметры договоров" - привязка
			// к спис договоров ещё показываем привязанные параметры
			final Element title = createElement(rootNode, "title");

			int id = getIntParameter("id", -1);
			// A negative id, including the -1 default, leaves just an empty title element beside
			// the empty directory.
			if (id < 0)
			{
				// корень списка :) - парамеры договоров
				return;
			}

			Element tabled = createElement(rootNode, "table");
			Element data = createElement(tabled, "data");

			String query = new StringBuilder("SELECT id, title FROM ")
					.append(table).append(" ORDER BY title").toString();
			PreparedStatement ps = con.prepareStatement(query);

			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				// An id of 0 means "use the first row". For example, with rows (5,"A") and
				// (7,"B"), the first row sets title "A" and id becomes 5. Row 7 then no longer
				// matches, and id 5 is the group used for the binding counts below.
				if (id == rs.getInt(1) || id == 0)
				{
					title.setAttribute("title", rs.getString(2));
				}
				final Element item = createElement(data, "row");
				if (id == 0)
				{
					id = rs.getInt(1);
				}
				item.setAttribute("f0", rs.getString(1));
				item.setAttribute("f1", rs.getString(2));
			}
			rs.close();
			ps.close();

			query = "SELECT id, title FROM contract_parameters_pref ORDER BY sort";
			ps = con.prepareStatement(query);
			// The outer statement is kept in psPref because ps is reassigned to the per-row count
			// query inside the loop; psPref is what closes the outer query at the end.
			final PreparedStatement psPref = ps;

			rs = ps.executeQuery();
			Element tabled2 = createElement(rootNode, "table2");
			Element data2 = createElement(tabled2, "data");
			while (rs.next())
			{
				Element element = createElement(data2, "row");
				element.setAttribute("f0", rs.getString(1));

				// One count query runs per parameter row to test whether that parameter is linked
				// to group id; count(*) always returns one row, so rs1.next() needs no check.
				query = "SELECT count(*) FROM contract_parameter_group AS t1, contract_parameters_pref AS t2 WHERE t1.gid=? AND t1.pid=t2.id AND t1.pid=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, id);
				ps.setInt(2, rs.getInt(1));

				ResultSet rs1 = ps.executeQuery();
				rs1.next();

				// f1 is "true" when at least one link exists, and f2 carries the parameter title.
				element.setAttribute("f1", rs1.getInt(1) > 0 ? "true" : "false");
				element.setAttribute("f2", rs.getString(2));
				rs1.close();
				ps.close();
			}
			rs.close();
			psPref.close();
			return;
		}

		// These modes read a hierarchy, starting from the rows whose up column is 0.
		if (mode == 0 || mode == 1 || mode == 10)
		{
			addChilds(0, directory, table);
			return;
		}

		if (mode == 9)
		{
			final String query = new StringBuilder("SELECT id, title FROM ")
					.append(table).append(" WHERE type=0 ORDER BY title").toString();
			final PreparedStatement ps = con.prepareStatement(query);

			final ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				final Element item = createElement(directory, "item");
				item.setAttribute("id", rs.getString(1));
				item.setAttribute("title", rs.getString(2));
			}
			rs.close();
			ps.close();
			return;
		}
		
		if (mode == 8 && this.getParameter("table") != null)
		{
			final Element data = createElement(directory, "data");
			
			// The grouped query runs only when the "ufanet" setup key is non-blank and the
			// register_group table exists; otherwise plain id/title rows are written.
			if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group")) 
			{
				String query = new StringBuilder("SELECT quarter.id, quarter.title, quarter.gid, gr.title as group_title FROM ")
						.append(table).append(" as quarter LEFT JOIN register_group as gr")
						.append(" ON quarter.gid=gr.id WHERE quarter.id!=0 ORDER BY title").toString();
				PreparedStatement ps = con.prepareStatement(query);

				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					final Element item = createElement(data, "row");
					item.setAttribute("id", rs.getString(1));
					item.setAttribute("title", rs.getString(2));
					// getInt turns a NULL gid from the left join into 0, so rows with no group get
					// gid "0".
					item.setAttribute("gid", String.valueOf(rs.getInt(3)));
					item.setAttribute("group_title", rs.getString(4));
				}
				rs.close();
				ps.close();
			} else
			{
				String query = new StringBuilder("SELECT id, title FROM ")
						.append(table).append(" ORDER BY title").toString();
				PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
				{
					final Element item = createElement(data, "row");
					item.setAttribute("id", rs.getString(1));
					item.setAttribute("title", rs.getString(2));
				}	
				rs.close();
				ps.close();
			}
			return;
		}
		
		if (mode == 17)
		{
			final Element etable = createElement(rootNode, "table");
			final Element data = createElement(etable, "data");

			final String query = new StringBuilder("SELECT id, title, pat FROM ")
					.append(table).append(" WHERE id!=0 ORDER BY title").toString();
			final PreparedStatement ps = con.prepareStatement(query);

			final ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				final Element item = createElement(data, "row");
				item.setAttribute("f0", rs.getString(1));
				item.setAttribute("f1", rs.getString(2));
				item.setAttribute("f2", rs.getString(3));
			}
			rs.close();
			ps.close();
			return;
		}

		// Every mode not handled above ends here, including mode 8 without a "table" parameter.
		final String query = new StringBuilder("SELECT id, title FROM ")
				.append(table).append(" WHERE id!=0 ORDER BY title").toString();
		final PreparedStatement ps = con.prepareStatement(query);

		final ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			final Element item = createElement(directory, "item");
			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
		}
		rs.close();
		ps.close();
	}

	/**
	 * Recursively appends under mainNode each row whose up column equals the given id, ordered by
	 * title. For any row whose type is non-zero, it descends into that row's children; type-0 rows
	 * are leaves. The edit attribute takes the row's flag column.
	 */
	void addChilds(int up, Element mainNode, String table) throws SQLException
	{
		String query = new StringBuilder("SELECT id, title, flag, type FROM ")
				.append(table).append(" WHERE up=? ORDER BY title").toString();
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, up);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			Element item = createElement(mainNode, "item");
			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
			item.setAttribute("edit", rs.getString(3));
			item.setAttribute("type", rs.getString(4));

			// Children are queried while the parent's result set is still open, so each tree level
			// holds its own open statement until its loop finishes.
			if (rs.getInt(4) != 0)
			{
				addChilds(rs.getInt(1), item, table);
			}
		}
		rs.close();
		ps.close();
	}
}
