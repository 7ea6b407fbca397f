/*
 * Writes a per-month balance table for contract cid. doAction parses date1 and date2 as dd.MM.yyyy
 * and calls balance(Calendar, Calendar). That method emits one row per contract_balance month in
 * the range, with the input balance, the three movement columns and the computed output balance.
 * balance() produces the same rows for every month of the contract. In both, the table's summa1 to
 * summa5 attributes are overwritten row by row, so they end with the last month's values.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionContractBalanceGeneral extends ActionContractBalanceBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String date1 = getParameter("date1");
		String date2 = getParameter("date2");
		balance(TimeUtils.parseCalendar(date1, "dd.MM.yyyy"), TimeUtils.parseCalendar(date2, "dd.MM.yyyy"));
	}

	protected void balance() throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		String query = "SELECT mm, yy, summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? ORDER BY yy, mm";
		PreparedStatement ps = con.prepareStatement(query);
		try
		{
		ps.setInt(1, cid);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
		{
			table.setAttribute("summa1", Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
			table.setAttribute("summa2", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
			table.setAttribute("summa3", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
			table.setAttribute("summa4", Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
			table.setAttribute("summa5", Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
			int mm = rs.getInt(1) - 1;
			// mm is stored 1-based; out-of-range values show "-" instead of a month name.
			String date = new StringBuilder(String.valueOf(mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")).append(" ").append(rs.getInt(2)).toString();
			Element row = createElement(data, "row");
			row.setAttribute("month", date);
			row.setAttribute("input_balance", Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
			row.setAttribute("charge", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
			row.setAttribute("account", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
			row.setAttribute("payment", Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
			row.setAttribute("output_balance", Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
		}
		rs.close();
		}
		finally
		{
			ps.close();
		}
	}

	protected void balance(Calendar d1, Calendar d2) throws SQLException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		Calendar d0 = new GregorianCalendar();
		// A null bound defaults to the current date, so with both bounds null only the current
		// month is returned.
		if(d1 == null)
			d1 = (Calendar)d0.clone();
		if(d2 == null)
			d2 = (Calendar)d0.clone();
		int index = 1;
		int y1 = d1.get(Calendar.YEAR);
		int y2 = d2.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based; adding one matches the 1-based mm column.
		int m1 = d1.get(Calendar.MONTH) + 1;
		int m2 = d2.get(Calendar.MONTH) + 1;
		// Four cases select months from m1 of y1 to m2 of y2. They cover years strictly between,
		// months from m1 in the first year, months up to m2 in the last year, and months m1 to m2
		// when both bounds share a year. Example: month 11 of year Y to month 2 of Y+1 matches
		// months 11 and 12 of Y and months 1 and 2 of Y+1. With one shared year and m1 after m2,
		// no row matches.
		String query = "SELECT mm, yy, summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=?  AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) ORDER BY yy, mm";
		PreparedStatement ps = con.prepareStatement(query);
		try
		{
		// Thirteen placeholders are bound in query order: cid, then the year and month values each
		// case needs.
		ps.setInt(index++, cid);
		ps.setInt(index++, y1);
		ps.setInt(index++, y2);
		ps.setInt(index++, y1);
		ps.setInt(index++, y2);
		ps.setInt(index++, m1);
		ps.setInt(index++, y1);
		ps.setInt(index++, y2);
		ps.setInt(index++, m2);
		ps.setInt(index++, y1);
		ps.setInt(index++, y2);
		ps.setInt(index++, m1);
		ps.setInt(index++, m2);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
		{
			table.setAttribute("summa1", Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
			table.setAttribute("summa2", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
			table.setAttribute("summa3", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
			table.setAttribute("summa4", Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
			table.setAttribute("summa5", Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
			int mm = rs.getInt(1) - 1;
			String date = new StringBuilder(String.valueOf(mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")).append(" ").append(rs.getInt(2)).toString();
			Element row = createElement(data, "row");
			row.setAttribute("month", date);
			row.setAttribute("input_balance", Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
			row.setAttribute("charge", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
			row.setAttribute("account", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
			row.setAttribute("payment", Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
			row.setAttribute("output_balance", Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
		}
		rs.close();
		}
		finally
		{
			ps.close();
		}
	}
}
