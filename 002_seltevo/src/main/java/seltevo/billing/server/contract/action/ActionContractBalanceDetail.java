/*
 * Builds a month-by-month balance statement for contract cid over the whole months covered by
 * date1 and date2. Charges and payments dated inside the range, and monthly account entries for
 * the covered months, go into one list of BalanceItem, which is then sorted by date. That list is
 * merged with the contract_balance rows. Each balance month yields an incoming-balance row, that
 * month's items in date order, and an outgoing-balance row under the data element. A single
 * iterator walks the sorted list in step with the balance query, which is ordered by year and
 * month, so both sides must stay chronological.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionContractBalanceDetail
	extends ActionBase
{
	/**
	 * One statement line. summa already carries its sign: charges and account entries are
	 * negative, payments positive. compareDate decides the line's place in the merged list.
	 */
	private static class BalanceItem
		implements Comparable<BalanceItem>
	{
		public static final int TYPE_PAYMENT = 1;
		public static final int TYPE_CHARGE = 2;
		public static final int TYPE_ACCOUNT = 3;

		public int type = TYPE_PAYMENT;
		public String date;
		/**
		 * Used for ordering and month matching only; date holds the display text.
		 */
		public Calendar compareDate;
		public String title;
		public BigDecimal summa;
		public String comment = "";

		@Override
		public int compareTo(BalanceItem o)
		{
			// Items with equal compareDate compare as equal. Collections.sort is stable, so such
			// items keep insertion order: charges, then payments, then account entries.
			return this.compareDate.compareTo(o.compareDate);
		}
	}

	@Override
	public void doAction() throws SQLException, BGException
	{
		Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
		Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		Calendar now = new GregorianCalendar();
		// Missing bounds default to the current month. Given bounds are cloned so the day changes
		// below do not touch the calendars the parameter conversion returned.
		if(date1 == null)
		{
			date1 = (Calendar)now.clone();
		}
		else
		{
			date1 = (Calendar)date1.clone();
		}
		if(date2 == null)
		{
			date2 = (Calendar)now.clone();
		}
		else
		{
			date2 = (Calendar)date2.clone();
		}

		// Widens the range to whole months: date1 moves to the first day of its month, date2 to
		// the last day of its month. If date1's month is later, date2 becomes the last day of
		// date1's month, so that single month is covered.
		date1.set(Calendar.DAY_OF_MONTH, 1);
		date2.set(Calendar.DAY_OF_MONTH, date2.getActualMaximum(Calendar.DAY_OF_MONTH));
		if(date1.after(date2))
		{
			date2 = (Calendar)date1.clone();
			date2.set(Calendar.DAY_OF_MONTH, date2.getActualMaximum(Calendar.DAY_OF_MONTH));
		}

		// The charge and payment filter is built from date1 before the month loop below advances
		// it.
		String wherePaymentCharge = new StringBuilder(" AND dt>='").append(TimeUtils.formatSQLDate(date1)).append("' ").append(" AND dt<='").append(TimeUtils.formatSQLDate(date2)).append("'").toString();
		String whereBalanceAccount = "";
		String mmyy = "";
		// After the widening, date1 lies before date2, so the loop adds one (yy, mm) clause per
		// month, with mm 1-based. Example: the first day of month 1 to the last day of month 3
		// gives clauses for months 1, 2 and 3. Date1 then reaches the first day of month 4, which
		// is not before date2, and the loop stops.
		if(date1.equals(date2) || date1.after(date2))
		{
			mmyy = new StringBuilder(String.valueOf(mmyy)).append(" ( yy=").append(date1.get(Calendar.YEAR)).append(" AND mm=").append(date1.get(Calendar.MONTH) + 1).append(" ) ").toString();
		}
		else
		{
			while(date1.before(date2))
			{
				mmyy = new StringBuilder(String.valueOf(mmyy)).append(mmyy.equals("") ? "" : " OR ").toString();
				mmyy = new StringBuilder(String.valueOf(mmyy)).append(" ( yy=").append(date1.get(Calendar.YEAR)).append(" AND mm=").append(date1.get(Calendar.MONTH) + 1).append(" ) ").toString();
				date1.add(Calendar.MONTH, 1);
			}
		}
		if(!"".equals(mmyy))
			whereBalanceAccount = new StringBuilder(" AND ( ").append(mmyy).append(" )").toString();

		ResultSet rs = null;
		List<BalanceItem> balanceItemList = new ArrayList<BalanceItem>();
		// Both movement queries take the contract id as their only placeholder. loadItems binds
		// it, reads every row and closes the statement.
		String query = new StringBuilder("SELECT cc.dt, cc.summa, charge.title, cc.comment FROM contract_charge AS cc LEFT JOIN contract_charge_types AS charge ON cc.pt=charge.id WHERE cc.cid=? ").append(wherePaymentCharge).append(" ORDER BY dt").toString();
		final PreparedStatement psSelectCharges = this.con.prepareStatement(query);
		// Charges are stored with sign -1 and payments with sign 1, so charges reduce the
		// statement.
		loadItems(balanceItemList, psSelectCharges, BalanceItem.TYPE_CHARGE, -1D);
		query = new StringBuilder("SELECT cp.dt, cp.summa, payment.title, cp.comment FROM contract_payment AS cp LEFT JOIN contract_payment_types AS payment ON cp.pt=payment.id WHERE cp.cid=? ").append(wherePaymentCharge).append(" ORDER BY dt").toString();
		final PreparedStatement psSelectPayment = this.con.prepareStatement(query);
		loadItems(balanceItemList, psSelectPayment, BalanceItem.TYPE_PAYMENT, 1D);

		query = new StringBuilder("SELECT account.mm, account.yy, account.summa, service.title FROM contract_account AS account  LEFT JOIN service ON account.sid=service.id WHERE cid=?").append(whereBalanceAccount).append(" ORDER BY yy, mm").toString();
		PreparedStatement psSelectAccount = this.con.prepareStatement(query);
		psSelectAccount.setInt(1, cid);
		rs = psSelectAccount.executeQuery();
		BalanceItem item;
		while(rs.next())
		{
			item = new BalanceItem();
			item.type = BalanceItem.TYPE_ACCOUNT;
			// Account entries are negated like charges.
			item.summa = rs.getBigDecimal(3).negate();
			item.title = rs.getString(4);
			int mm = rs.getInt(1) - 1;
			// Column mm is 1-based, so index mm-1 selects the month name, and values outside the
			// name table show "-". Example: mm 3 gives monthNames[2] followed by the year.
			String date = new StringBuilder(String.valueOf(mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")).append(" ").append(rs.getInt(2)).toString();
			item.date = date;
			// Each account entry is dated 23:00 on the last day of its month. It therefore sorts
			// after that month's charges and payments with earlier times, yet still matches its
			// own month in the merge.
			Calendar dt = new GregorianCalendar(rs.getInt(2), mm, 1);
			dt.set(Calendar.DAY_OF_MONTH, dt.getActualMaximum(Calendar.DAY_OF_MONTH));
			dt.set(Calendar.HOUR_OF_DAY, 23);
			item.compareDate = dt;
			balanceItemList.add(item);
		}
		rs.close();
		psSelectAccount.close();

		// Sorting merges the three separately ordered lists into one chronological sequence.
		Collections.sort(balanceItemList);

		// Column 3 is the opening balance and column 4 the computed closing balance. Rows come in
		// year and month order to match the sorted items.
		query = new StringBuilder("SELECT mm, yy, summa1, summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=?").append(whereBalanceAccount).append(" ORDER BY yy, mm").toString();
		final PreparedStatement selectBalancePs = this.con.prepareStatement(query);
		selectBalancePs.setInt(1, cid);

		Iterator<BalanceItem> itemIterator = balanceItemList.iterator();
		BalanceItem currentBalanceItem = null;
		if(itemIterator.hasNext())
			currentBalanceItem = itemIterator.next();
		rs = selectBalancePs.executeQuery();
		while(rs.next())
		{
			// Zero-based, so it compares directly with Calendar.MONTH of the items.
			int mm = rs.getInt(1) - 1;
			int yy = rs.getInt(2);
			String date = new StringBuilder(String.valueOf(mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")).append(" ").append(yy).toString();
			Element row = createElement(data, "row");
			row.setAttribute("type", "Входящий остаток на начало месяца");
			row.setAttribute("date", date);
			row.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
			// Items are used strictly in order. An item whose month matches no balance row is
			// skipped.
			while(currentBalanceItem != null)
			{
				int month = currentBalanceItem.compareDate.get(Calendar.MONTH);
				int year = currentBalanceItem.compareDate.get(Calendar.YEAR);
				if(year < yy || (year == yy && month < mm))
				{
					currentBalanceItem = itemIterator.hasNext() ? itemIterator.next() : null;
					continue;
				}
				// An item of a later month stays current and is written under a later balance row.
				if(month != mm || yy != year)
					break;
				row = createElement(data, "row");
				row.setAttribute("summa", Utils.formatBigDecimalSumm(currentBalanceItem.summa));
				row.setAttribute("date", currentBalanceItem.date);
				row.setAttribute("comment", currentBalanceItem.comment);
				switch(currentBalanceItem.type)
				{
					case BalanceItem.TYPE_PAYMENT:
						row.setAttribute("type", new StringBuilder("Приход \"").append(currentBalanceItem.title).append("\"").toString());
						break;
					case BalanceItem.TYPE_CHARGE:
						row.setAttribute("type", new StringBuilder("Расход \"").append(currentBalanceItem.title).append("\"").toString());
						break;
					case BalanceItem.TYPE_ACCOUNT:
						row.setAttribute("type", new StringBuilder("Наработка \"").append(currentBalanceItem.title).append("\"").toString());
						break;
				}
				// Moves to the next item; null ends matching for this month and every later one.
				currentBalanceItem = null;
				if(itemIterator.hasNext())
					currentBalanceItem = itemIterator.next();
			}
			row = createElement(data, "row");
			row.setAttribute("type", "Исходящий остаток на конец месяца");
			row.setAttribute("date", date);
			row.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
			// Overwritten on every balance row, so the table ends with the last month's closing
			// balance.
			table.setAttribute("summa", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
		}
		rs.close();
		selectBalancePs.close();
	}

	/**
	 * Binds cid to the first placeholder. Each row (dt, summa, title, comment) becomes a
	 * BalanceItem of the given type with summa multiplied by sign, and is appended to the shared
	 * list. The statement is closed afterwards.
	 */
	private void loadItems(List<BalanceItem> balanceItemList, final PreparedStatement psSelectCharges, int type, double sign) throws SQLException
	{
		BalanceItem item;
		ResultSet rs;
		psSelectCharges.setInt(1, cid);
		rs = psSelectCharges.executeQuery();
		while(rs.next())
		{
			item = new BalanceItem();
			item.type = type;
			// The same dt column supplies both the display text and the sort key.
			item.date = TimeUtils.formatDate(rs.getDate(1));
			item.compareDate = TimeUtils.convertDateToCalendar(rs.getDate(1));
			item.summa = rs.getBigDecimal(2).multiply(new BigDecimal(sign));
			item.title = rs.getString(3);
			item.comment = rs.getString(4);
			balanceItemList.add(item);
		}
		psSelectCharges.close();
	}
}
