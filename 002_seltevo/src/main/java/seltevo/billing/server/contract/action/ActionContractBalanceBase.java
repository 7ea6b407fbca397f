/*
 * Inherited helpers that add a contract's balance-report sections as DOM elements under a chosen
 * parent, using the connection, cid and rootNode supplied by ActionBase. Each section has a
 * one-argument overload that targets rootNode and a two-argument form that targets any element.
 * This is how ActionContractBalanceAll nests the four sections under each "month" element. balance
 * reads monthly totals from contract_balance. balanceAccount, balanceCharges and balancePayments
 * list contract_account, contract_charge and contract_payment rows for the period, add the rows of
 * the contract's dependent sub-contracts, and write a grand total on the section's "table"
 * element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public abstract class ActionContractBalanceBase
        extends ActionBase {

    /**
     * Writes the section directly under the shared rootNode.
     */
    protected void balance(Period period)
            throws SQLException {
        balance(rootNode, period);
    }

    /**
     * Creates table/data under rootNode and writes five labelled data rows per stored month in the
     * period. Only the year and month of the period bounds are used. A null period, or a null
     * bound, means the current month.
     */
    protected void balance(Element rootNode, Period period)
            throws SQLException {
        Element table =  createElement(rootNode,"table");
        Element data = createElement(table,"data");

        Calendar d0 = new GregorianCalendar();
        Calendar d1 = null;
        Calendar d2 = null;
        if (period != null) {
            d1 = period.getFromCalendar();
            d2 = period.getToCalendar();
        }
        if (d1==null) d1 = (Calendar)d0.clone();
        if (d2==null) d2 = (Calendar)d0.clone();

        int index = 1;
        int y1 = d1.get(Calendar.YEAR);
        int y2 = d2.get(Calendar.YEAR);
        int m1 = d1.get(Calendar.MONTH)+1;
        int m2 = d2.get(Calendar.MONTH)+1;

        // This is the same month-range filter as the summary report: whole years between the
        // bounds, the tail of the first year, the head of the last year, or a single-year span.
        // The final column is the computed outgoing balance.
        String query = "SELECT mm, yy, summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=?" +
                " AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) ORDER BY yy, mm";

        PreparedStatement ps = con.prepareStatement(query);
        try {
        // The binds follow the thirteen placeholders in order: cid, then the y1/y2/m1/m2
        // combinations required by each OR branch.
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
        while (rs.next()) {

            // The table attributes are overwritten for each month, so they end up holding the
            // figures of the latest month in the period.
            table.setAttribute("summa1",Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
            table.setAttribute("summa2",Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
            table.setAttribute("summa3",Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
            table.setAttribute("summa4",Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
            table.setAttribute("summa5",Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));

            int mm = rs.getInt(1)-1;

            // A stored month outside 1..12 is labelled "-" instead of failing.
            String date = (mm >= 0 && mm< TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")+" "+rs.getInt(2);

            Element row = createElement(data,"row");
            row.setAttribute("f0",date);
            // The labels are, in order: incoming balance at month start, receipts for the month,
            // accrued for the month, spending for the month, and outgoing balance at month end.
            // They map to columns summa1 to summa4 and the computed balance.
            row.setAttribute("f1","Входящий остаток на начало месяца");
            row.setAttribute("f2",Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));

            row = createElement(data,"row");
            row.setAttribute("f0",date);
            row.setAttribute("f1","Приход за месяц");
            row.setAttribute("f2",Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));

            row = createElement(data,"row");
            row.setAttribute("f0",date);
            row.setAttribute("f1","Наработка за месяц");
            row.setAttribute("f2",Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));

            row = createElement(data,"row");
            row.setAttribute("f0",date);
            row.setAttribute("f1","Расход за месяц");
            row.setAttribute("f2",Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));

            row = createElement(data,"row");
            row.setAttribute("f0",date);
            row.setAttribute("f1","Исходящий остаток на конец месяца");
            row.setAttribute("f2",Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
        }
        rs.close();
        } finally {
            ps.close();
        }
    }

    protected void balanceAccount(Period period)
            throws SQLException {
        balanceAccount(rootNode, period);
    }

    /**
     * Lists the contract's per-service account amounts for each month in the period, then the
     * amounts of dependent sub-contracts. The sum of both is written as the table's "summa".
     */
    protected void balanceAccount(Element rootNode, Period period)
            throws SQLException {

        // Service titles are loaded into memory once and keyed by id as a string, so the rows
        // below can be resolved without a join. An unknown service id gets an empty title.
        Hashtable<String, String> service = new Hashtable<String, String>();
        Hashtable<String, String> serviceModuleID = new Hashtable<String, String>();
        String query = "SELECT id, title, mid FROM service";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            service.put(rs.getString(1),rs.getString(2));
            serviceModuleID.put(rs.getString(1),rs.getString(3));
        }
        rs.close();
        ps.close();

        Element table = createElement(rootNode,"table");
        Element data =  createElement(table,"data");

        String where = "";
        if (period!=null && period.getFromDate()!=null) {
            Calendar cal = period.getFromCalendar();
            // Months are compared as a single index, year*12 + 1-based month. Example: month index
            // 0 of year 2020 gives 24240 + 0 + 1 = 24241. A null period or null bound leaves that
            // side unbounded.
            int mmm = cal.get(Calendar.YEAR)*12+cal.get(Calendar.MONTH)+1;
            where += " AND yy*12+mm>=" + mmm;
        }
        if (period!=null && period.getToDate()!=null) {
            Calendar cal = period.getToCalendar();
            int mmm = cal.get(Calendar.YEAR)*12+cal.get(Calendar.MONTH)+1;
            where += " AND yy*12+mm<=" + mmm;
        }

        // The filter values and cid are numbers concatenated into the SQL. The same where fragment
        // is reused by the sub-contract query.
        query = "SELECT yy, mm, sid, ROUND(summa,2), sid FROM contract_account WHERE cid="+cid+where+" ORDER BY yy, mm, sid";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();

        BigDecimal summa = BigDecimal.ZERO;

        while (rs.next()) {
            String sid = rs.getString(3);
            String title = service.get(sid);
            if(title==null) title="";
            // Labels here put the year before the month name. The stored month must be 1..12,
            // because the monthNames index is not range-checked.
            String date = rs.getString(1)+" "+TimeUtils.monthNames[rs.getInt(2)-1];
            BigDecimal summ = rs.getBigDecimal(4);
            Element row = createElement(data,"row");
            row.setAttribute("f0", date);
            row.setAttribute("f1", title);
            row.setAttribute("f2", Utils.formatBigDecimalSumm(summ));

            row.setAttribute("date",date);
            row.setAttribute("title",title);
            row.setAttribute("sid",String.valueOf(sid));
            row.setAttribute("summa",Utils.formatBigDecimalSumm(summ));
            // The running total starts at zero and counts every row, including sub-contract rows
            // added below.
            summa = summa.add(summ);
        }
        rs.close();
        ps.close();

        ContractManager cm = new ContractManager( con );
        Contract contract = cm.getContractByID(cid);
        // вставка подконтрактов
        if(Utils.notBlankString(contract.getDependSubList())){
            Element subTable =  createElement(rootNode,"sub_table");
            data = createElement(subTable,"data");
            // Sub-contract rows carry the sub-contract's title and id and are grouped by contract,
            // then service, then month.
            query = "select contract.title, yy, mm, sid, ROUND(summa,2), cid from contract_account " +
                    " left join contract on contract_account.cid=contract.id " +
                    " where cid IN ("+contract.getDependSubList()+") "+ where +                    
                    " ORDER BY cid, sid, yy, mm";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                String sid = rs.getString(4);
                String title = service.get(sid);
                if(title==null) title="";
                String date = rs.getString(2)+" "+TimeUtils.monthNames[rs.getInt(3)-1];
                Element row = createElement(data,"row");
                row.setAttribute("contract",rs.getString(1));
                
                row.setAttribute("date",date);
                row.setAttribute("service",title);  

                BigDecimal summ = rs.getBigDecimal(5);
                row.setAttribute("summa",Utils.formatBigDecimalSumm(summ));
                row.setAttribute("sid",String.valueOf(sid));
                row.setAttribute("cid",rs.getString(6));
                summa = summa.add(summ);            
            }
            ps.close();

        }
        // сумма по абонплате
        table.setAttribute("summa",Utils.formatBigDecimalSumm(summa));
    }

    protected void balanceCharges(Period period)
            throws SQLException {
        balanceCharges(rootNode, period);
    }

    /**
     * Lists the contract's charges dated within the period, both ends inclusive, then charges of
     * dependent sub-contracts. The total of both is written as the table's "summa". The period and
     * both of its dates must be set, because they are dereferenced directly.
     */
    protected void balanceCharges(Element rootNode, Period period)
            throws SQLException {

        Element table = createElement(rootNode,"table");
        Element data =  createElement(table,"data");

        BigDecimal summa = BigDecimal.ZERO;
        // A charge whose type has no matching row in contract_charge_types is titled '<пусто>',
        // meaning "<empty>".
        String query = "SELECT t1.id, IF(t2.title IS NULL, '<пусто>', t2.title), " +
                "comment, dt, summa, t2.flag, t1.uid, t1.time_change " +
                "FROM contract_charge AS t1 LEFT JOIN contract_charge_types as t2 ON t1.pt=t2.id " +
                "WHERE cid=? AND dt>=? AND dt<=? ORDER BY dt, pt";
        PreparedStatement ps = con.prepareStatement(query);
        try {
        ps.setInt(1,cid);
        ps.setDate(2,convertDateToSQL(period.getFromDate()));
        ps.setDate(3,convertDateToSQL(period.getToDate()));
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            summa = summa.add(rs.getBigDecimal(5));
            Element row = createElement(data,"row");
            // Row fields: f0 id, f1 type flag, f2 charge date, f3 amount, f4 type title, f5
            // comment, f6 change timestamp, and f7 the user name. f7 is set only when UserMap
            // resolves the uid.
            row.setAttribute("f0",rs.getString(1));
            row.setAttribute("f1",rs.getString(6));
            row.setAttribute("f2",formatDate(rs.getDate(4)));
            row.setAttribute("f3",Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
            row.setAttribute("f4",rs.getString(2));
            row.setAttribute("f5",rs.getString(3));
            row.setAttribute("f6", formatFullDate(rs.getTimestamp(8)));
            User user = UserMap.getUser(rs.getInt(7));
            if(user!=null){
                row.setAttribute("f7",user.getName());
            }
        }
        rs.close();
        } finally {
            ps.close();
        }

        ContractManager cm = new ContractManager( con );
        Contract contract = cm.getContractByID(cid);
        // вставка подконтрактов
        if(Utils.notBlankString(contract.getDependSubList())){
            Element subTable =  createElement(rootNode,"sub_table");
            data = createElement(subTable,"data");
            query = "SELECT contract.title, dt, type.title, summa FROM contract_charge " +
                    "LEFT JOIN contract ON contract_charge.cid=contract.id " +
                    "LEFT JOIN contract_charge_types AS type ON contract_charge.pt=type.id " +
                    "WHERE cid IN ( " +contract.getDependSubList()+  " ) AND dt>=? AND dt<=? " +
                    "ORDER BY cid, dt, pt";            
            ps = con.prepareStatement(query);
            try {
            ps.setDate(1,convertDateToSQL(period.getFromDate()));
            ps.setDate(2,convertDateToSQL(period.getToDate()));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                summa = summa.add(rs.getBigDecimal(4));
                Element row = createElement(data,"row");
                row.setAttribute("contract",rs.getString(1));
                
                row.setAttribute("date",formatDate(rs.getDate(2)));
                row.setAttribute("type",rs.getString(3));

                row.setAttribute("summa",Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
            }
            } finally {
            ps.close();            
            }
        }
        table.setAttribute("summa",Utils.formatBigDecimalSumm(summa));
    }

    protected void balancePayments(Period period)
            throws SQLException {
        balancePayments(rootNode, period);
    }

    /**
     * This mirrors balanceCharges for payments, with the same field layout, the same sub-contract
     * handling and the same requirement for a non-null period.
     */
    protected void balancePayments(Element rootNode, Period period)
            throws SQLException {

        Element table = createElement(rootNode,"table");
        Element data = createElement(table,"data");

        BigDecimal summa = BigDecimal.ZERO;
        String query = "SELECT t1.id, IF(t2.title IS NULL, '<пусто>', t2.title), " +
                "comment, dt, summa, t2.flag, t1.uid, t1.time_change " +
                "FROM contract_payment AS t1 LEFT JOIN contract_payment_types AS t2 ON t1.pt=t2.id " +
                "WHERE cid=? AND dt>=? AND dt<=? ORDER BY dt, pt";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1,cid);
        ps.setDate(2,convertDateToSQL(period.getFromDate()));
        ps.setDate(3,convertDateToSQL(period.getToDate()));
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            summa = summa.add(rs.getBigDecimal(5));
            Element row = createElement(data,"row");
            row.setAttribute("f0",rs.getString(1));
            row.setAttribute("f1",rs.getString(6));
            row.setAttribute("f2",formatDate(rs.getDate(4)));
            row.setAttribute("f3",Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
            row.setAttribute("f4",rs.getString(2));
            row.setAttribute("f5",rs.getString(3));
            row.setAttribute("f6", formatFullDate(rs.getTimestamp(8)));
            User user = UserMap.getUser(rs.getInt(7));
            if(user!=null){
                row.setAttribute("f7",user.getName());
            }
        }
        rs.close();
        ps.close();

        ContractManager cm = new ContractManager( con );
        Contract contract = cm.getContractByID(cid);
        // вставка подконтрактов
        if(Utils.notBlankString(contract.getDependSubList())){
            Element subTable =  createElement(rootNode,"sub_table");
            data = createElement(subTable,"data");
            query = "SELECT contract.title, dt, type.title, summa FROM contract_payment " +
                    "LEFT JOIN contract ON contract_payment.cid=contract.id " +
                    "LEFT JOIN contract_payment_types AS type ON contract_payment.pt=type.id " +
                    "WHERE cid IN ( " +contract.getDependSubList()+  " ) AND dt>=? AND dt<=? " +
                    "ORDER BY cid, dt, pt";
            ps = con.prepareStatement(query);
            ps.setDate(1,convertDateToSQL(period.getFromDate()));
            ps.setDate(2,convertDateToSQL(period.getToDate()));
            rs = ps.executeQuery();
            while (rs.next()) {
                summa = summa.add(rs.getBigDecimal(4));
                Element row = createElement(data,"row");
                
                row.setAttribute("contract",rs.getString(1));
                row.setAttribute("date",formatDate(rs.getDate(2)));
                row.setAttribute("type",rs.getString(3));

                row.setAttribute("summa",Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));            
            }            
            ps.close();
        }
        table.setAttribute("summa",Utils.formatBigDecimalSumm(summa));
        // This is the only section helper that calls prepareElementToSerialize. It runs on the
        // section's parent element after the total is set, and in the detailed report payments is
        // the last section built for each month.
        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
