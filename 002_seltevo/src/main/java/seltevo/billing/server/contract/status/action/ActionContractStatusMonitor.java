/*
 * Searches contracts by current status and a set of optional filters, and returns one page of
 * results as a table/data XML tree. It first requires a balance dump less than a day old. It then
 * builds a single MySQL query step by step: the columns, joins for the dumped balance, the status
 * covering today, optional month-sum and service-charge joins, WHERE filters and HAVING conditions
 * on computed saldo values. Finally it runs the query and fills the rows and the paging attributes
 * from Page.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Поиск договоров по статусу.
 */
public class ActionContractStatusMonitor
    extends ActionBase
{
    /**
     * Accepts a comma-separated list of column names made of word characters, dots and backticks,
     * each optionally followed by asc or desc in any case. For example, "contract.title DESC,
     * saldo" matches, but "title)" does not.
     */
    private static final Pattern SORT_PATTERN =
        Pattern.compile("\\s*[\\w.`]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.`]+(\\s+(?i:asc|desc))?)*\\s*");

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // A value of -1 (the default) leaves contract.mode unfiltered; any value of 0 or more adds
        // an equality test on contract.mode.
        int mode = getIntParameter("contract.mode", -1);

        int statusPeriod = getIntParameter("status_period", 0);
        String statusPeriodUnit = getParameter("status_period_unit", "day");

        // Each mask is later tested with bitwise AND against contract.gr. A mask of 0 adds no
        // condition.
        long group = Utils.enumToMask(getParameter("group", ""));
        long notGroup = Utils.enumToMask(getParameter("not_group", ""));

        Page page = getPage();

        String status = getParameter("status", "");
        String saldoFrom = getParameter("saldo_from");
        String saldoTo = getParameter("saldo_to");
        String sort = getParameter("sort");
        int subContract = getIntParameter("sub_contract", 0);

        // Every saldo column joins contract_status_balance_dump, so the search refuses to run with
        // no dump at all.
        if(balanceDumpTime == null)
            throw new BGException("Необходимо сделать срез балансов!");

        GregorianCalendar now = new GregorianCalendar();
        // A dump that is a day or more older than now is treated as stale and rejected.
        if(TimeUtils.daysDelta(balanceDumpTime, now)>=1)
            throw new BGException("Срез балансов устарел, сделайте его повторно");

        // A value of 0 disables the balance2 join, the accounts column and the
        // saldo-versus-accounts condition.
        final int saldoAccountMonths = getIntParameter("saldo_account_months", 0);
        final BigDecimal saldoAcconuntsMore = getBigDecimalParameter("saldo_account_more", BigDecimal.ZERO);

        // параметры списания за услугу
        final String serviceAccountMaxServices = Utils.listToString(Utils.stringToIntegerList(
                                                                        getParameter("service_account_max_services")));
        // When no service ids parse from "service_account_max_services", the value is forced to
        // -1. That skips the contract_account subquery and its placeholder, whatever
        // "service_account_max_value" holds.
        final float serviceAccountMaxValue = Utils.notEmptyString( serviceAccountMaxServices) ?
                                                    getFloatParameter( "service_account_max_value", -1) :
                                            -1f;

        // формируем запрос на выборку договоров
        StringBuilder query = new StringBuilder( 200);

        // The result is read by column position: 1 id, 2 title, 3 comment, 4 status, 5 status
        // date1, 6 saldo, 7 status date2. Any extra column, such as accounts, must therefore come
        // after date2.
        query.append("SELECT SQL_CALC_FOUND_ROWS contract.id, " +
                    "contract.title, " +
                    "contract.comment, " +
                    "contract.status, " +
                    "contract_status.date1, ");

        // In mode 1, saldo depends on whether the dumped month is the current one. In mode 2, it
        // is always summa1+summa2-summa3-summa4.
        int saldoShowMode = setup.getInt("contract.status.monitor.saldo.show.mode", 1);
        if (saldoShowMode == 1)
        {
            // If the dump is for the current year and month, saldo is summa1+summa2. For any other
            // dumped month, summa3 and summa4 are also subtracted. A missing balance row gives 0
            // in both cases.
            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH) + 1;
            query.append("IF(").append("last_balance.yy=").append(yy).append(
                    " AND last_balance.mm=").append(mm).append(",").
                  append("IFNULL(balance.summa1 + balance.summa2, 0),").
                  append("IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)").
                  append(" ) AS saldo");

        }
        else if (saldoShowMode == 2)
        {
            query.append("IFNULL(balance.summa1 + balance.summa2 - balance.summa3 - balance.summa4, 0)").append(" AS saldo");
        }

        query.append(", contract_status.date2");

        if (saldoAccountMonths > 0)
            query.append(", IFNULL(-SUM(balance2.summa3+balance2.summa4),0) as accounts ");

        // The balance row is matched to the year and month stored in the contract's dump row, not
        // to the current month.
        query.append(" FROM contract LEFT JOIN ").append("contract_status_balance_dump")
             .append(" AS last_balance ON contract.id=last_balance.cid ").
              append(" LEFT JOIN contract_balance AS balance").
              append(" ON contract.id=balance.cid AND balance.yy=last_balance.yy AND balance.mm=last_balance.mm");
        // This join picks the status row whose period covers today: it started on or before
        // CURDATE() and has no end date or ends on or after today.
        query.append(" LEFT JOIN contract_status ").append(
            " ON contract.id=contract_status.cid AND contract_status.date1<=CURDATE()");
        query.append(" AND (contract_status.date2 IS NULL OR contract_status.date2>=CURDATE())");

        if (saldoAccountMonths > 0)
        {
            int months = saldoAccountMonths;

            // The condition opens with "1=0" so each following month range can be added as an OR
            // clause.
            query.append(" LEFT JOIN contract_balance AS balance2 ON contract.id=balance2.cid AND (1=0");

            // Counting starts from the previous month. For example, if today falls in month 4,
            // then mm is 3 in the current year.
            now = new GregorianCalendar();
            now.add( Calendar.MONTH, -1);
            now.set( Calendar.DAY_OF_MONTH, 1);

            int yy = now.get( Calendar.YEAR);
            int mm = now.get( Calendar.MONTH)+1;
            query.append(" OR (balance2.yy=").append(yy).append(" AND balance2.mm<=").append(mm)
                 .append(" AND balance2.mm>").append( mm-months).append(")");

            // Example with mm=3 and months=5: the first clause covers months 1..3 of yy. months
            // becomes 2, years is 0, and monthsRest is 2, which adds months 11 and 12 of yy-1.
            // With months=15, the remaining 12 give years=1, adding the whole of yy-1.
            months -= mm;
            if (months > 0)
            {
                int years = months / 12;
                if (years>0)
                    query.append(" OR (balance2.yy<").append(yy).append(" AND balance2.yy>=")
                         .append( yy-years).append(")");

                int monthsRest = months % 12;
                if (monthsRest > 0)
                    query.append(" OR (balance2.yy=").append(yy-years-1).append(" AND balance2.mm>")
                         .append(12-monthsRest).append(")");
            }

            query.append(") ");
        }

        // The subquery sums contract_account.summa per contract for the listed services over the
        // last two months. The HAVING clause later compares those sums to the bound limit.
        if (serviceAccountMaxValue >= 0f)
        {
            query.append(" LEFT JOIN (SELECT contract_account.cid, SUM(contract_account.summa) AS summa FROM contract_account")
                 .append(" WHERE contract_account.sid IN (").append( serviceAccountMaxServices).append( ")")
                 .append(" AND (1=0 ");
                    // Example with mm=5: one clause covers months 4 and 5 of yy, then months
                    // becomes -3 and the loop ends. With mm=1, all of year yy is added, then
                    // months becomes 1 and the next pass adds month 12 of yy-1.
                    now = new GregorianCalendar();
                    now.set( Calendar.DAY_OF_MONTH, 1);

                    int yy = now.get( Calendar.YEAR);
                    int mm = now.get( Calendar.MONTH)+1;
                    int months = 2;
                    while (months > 0)
                    {
                        if (mm>months)
                            query.append(" OR (contract_account.yy=").append(yy)
                                 .append(" AND contract_account.mm>").append( mm-months).append(") ");
                        else
                            query.append(" OR contract_account.yy=").append(yy).append(" ");
                        months -= mm;
                        yy--;
                        mm = 12;
                    }
            query.append(") GROUP BY contract_account.cid) AS contract_account ON contract.id=contract_account.cid");
        }

        query.append(" WHERE contract.status IN (");
        // only numeric status codes reach the query
        query.append(Utils.listToString(Utils.stringToIntegerList(status)));
        query.append(" ) ");

        if (mode>=0)
            query.append(" AND contract.mode=").append(mode);
        // By default, only contracts with scid<=0 are listed. With sub_contract=1, sub-contracts
        // whose sub_mode is 1 are listed too.
        if (subContract == 1)
            query.append(" AND (contract.scid<=0 OR (contract.scid>0 AND contract.sub_mode=1) ) ");
        else
            query.append(" AND contract.scid<=0 ");
        query.append(" AND contract.del=0 ");
        query.append(" AND (contract.date2 IS NULL OR contract.date2>=CURDATE()) ");

        // Keeps only contracts whose full dumped balance is below contract.closesumma.
        if(getIntParameter("balance_limit", 0)>0){
            query.append("AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma ");
        }
        // If the dumped balance is for the current month, only summa1 is compared to closesumma.
        // For any other month, the full balance is used.
        if(getIntParameter("balance_prev_limit", 0)>0){
            now = new GregorianCalendar();
            now.set(Calendar.DAY_OF_MONTH, 1);
            int yy = now.get(Calendar.YEAR);
            int mm = now.get(Calendar.MONTH) + 1;
            query.append("AND ((balance.mm=").append(mm).append(" AND balance.yy=").append(yy);
            query.append(" AND (balance.summa1)<contract.closesumma)");
            query.append(" OR ((balance.mm!=").append(mm).append(" OR balance.yy!=").append(yy);
            query.append(") AND (balance.summa1+balance.summa2-balance.summa3-balance.summa4)<contract.closesumma)) ");
        }

        // время нахождения в статусе
        if(statusPeriod > 0)
        {
            // The current status must have started at least statusPeriod days ago. Any unit other
            // than "day" is treated as months.
            query.append(" AND contract_status.date1<=DATE_SUB(CURDATE(), INTERVAL ");
            query.append(statusPeriod);

            if(statusPeriodUnit.equals("day"))
                query.append(" DAY) ");
            else
                query.append(" MONTH) ");
        }

        // группы
        if(group > 0)
        {
            // Requires at least one bit of the group mask to be set in contract.gr. For example,
            // mask 6 matches gr 2 or gr 4.
            query.append(" AND contract.gr&");
            query.append(group);
            query.append(">0");
        }

        // Requires that no bit of the excluded mask is set in contract.gr.
        if(notGroup > 0)
        {
            query.append(" AND contract.gr&");
            query.append(notGroup);
            query.append("=0");
        }

        // GROUP BY is added only when an aggregate is in use: the SUM behind accounts, or the MAX
        // over contract_account in HAVING.
        if (saldoAccountMonths > 0 || serviceAccountMaxValue >= 0f)
            query.append( " GROUP BY contract.id ");

        // "1>0" is always true. It lets each optional condition below begin with AND. HAVING is
        // used so the conditions can refer to the computed aliases saldo and accounts.
        query.append( " HAVING 1>0");
        if(notBlankString(saldoFrom)){
            query.append(" AND saldo>=");
            // The bound is parsed as a BigDecimal and written with toPlainString, so only a plain
            // decimal number enters the SQL. Text that is not a number throws
            // NumberFormatException.
            query.append(new BigDecimal(saldoFrom.trim()).toPlainString());
        }
        if(notBlankString(saldoTo)){
            query.append(" AND saldo<=0");
            query.append(new BigDecimal(saldoTo.trim()).toPlainString());
        }

        // accounts is the negated sum of summa3+summa4 over the chosen months. The contract stays
        // only if saldo is below accounts minus saldo_account_more.
        if (saldoAccountMonths > 0)
            query.append(" AND saldo < accounts - ").append(saldoAcconuntsMore.toPlainString());

        if (serviceAccountMaxValue >= 0f)
            query.append(" AND IFNULL(MAX(contract_account.summa),0)<=? ");

        // добавляем сортировку
        if(notBlankString(sort))
        {
            // A sort string that does not match SORT_PATTERN is rejected before it is appended to
            // the query.
            if (!SORT_PATTERN.matcher(sort).matches())
                throw new BGIllegalArgumentException();
            query.append(" ORDER BY ").append(sort);
        }

        // добавляем лимит
        if(page != null)
            query.append(page.getLimit());

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        if(log.isDebugEnabled())
            log.debug(query.toString());

        PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        try
        {
            // The service limit is bound as parameter 1, in step with the "?" added to HAVING
            // under the same condition.
            if (serviceAccountMaxValue >= 0f)
                ps.setFloat( 1, serviceAccountMaxValue);

            // Each row copies columns 1 to 7 by position. The status code goes through
            // ContractStatus.statusToString, and saldo goes through Utils.formatCost.
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Element row = createElement(data, "row");
                row.setAttribute("cid", rs.getString(1));
                row.setAttribute("contract", rs.getString(2));
                row.setAttribute("comment", rs.getString(3));
                row.setAttribute("status", ContractStatus.statusToString(rs.getInt(4)));
                row.setAttribute("status_date", TimeUtils.formatDate(rs.getDate(5)));
                row.setAttribute("saldo", Utils.formatCost(rs.getBigDecimal(6)));
                row.setAttribute("status_date_to", TimeUtils.formatDate(rs.getDate(7)));
            }

            // SQL_CALC_FOUND_ROWS makes MySQL count all matching rows regardless of the limit.
            // processFoundRows is called on the same connection right after the loop, and then the
            // page's record count, index and page count are copied onto the table.
            page.processFoundRows(con);
            table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
            table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
            table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        }
        finally
        {
            ps.close();
        }
    }
}
