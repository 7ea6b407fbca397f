/*
 * Builds the XML report of a contract's balance for a date range given by the "date1" and "date2"
 * request parameters. doAction parses both dates and sends them either to balance, which turns the
 * contract_balance table into one summary row per month, or to balanceDetail, which walks the
 * range month by month. For each month, balanceDetail fills balance, account, charge and payment
 * sections using the helpers inherited from ActionContractBalanceBase. Both paths choose an XSLT
 * name from setup, and use a csv variant when the "output" parameter is "csv". Both also copy the
 * contract's title and comment onto the shared rootNode before adding data under it.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionContractBalanceAll
    extends ActionContractBalanceBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String date1 =  getParameter("date1");
        String date2 =  getParameter("date2");
        // Work is done only when cid is non-negative and both dates are present. Otherwise a
        // message goes to stderr and rootNode is left untouched, so the response carries no xslt
        // or data.
        if (cid>=0 && date1!=null && date2!=null) {
            // A balanceType of 3 selects the flat monthly summary. Type 4, the default when the
            // parameter is absent, and every other value select the detailed per-month report.
            int balanceType = getIntParameter("balanceType",4);
            switch(balanceType){
                case 3:
                    // Both dates are parsed with the day.month.year pattern, the same pattern used
                    // when they are written back as the date1/date2 attributes.
                    balance(TimeUtils.parseCalendar(date1,"dd.MM.yyyy"),TimeUtils.parseCalendar(date2,"dd.MM.yyyy"));
                    break;
                case 4:
                    balanceDetail(TimeUtils.parseCalendar(date1,"dd.MM.yyyy"),TimeUtils.parseCalendar(date2,"dd.MM.yyyy"));
                    break;
                default:
                    balanceDetail(TimeUtils.parseCalendar(date1,"dd.MM.yyyy"),TimeUtils.parseCalendar(date2,"dd.MM.yyyy"));
            }                    
        } else{
            System.err.println("Error in params ActionContractBalanceAll::balance()");
        }
    }

    /**
     * Adds one "row" element under rootNode for each contract_balance month inside [d1, d2]. Rows
     * are ordered by year and then month. Only the year and month of each bound matter; the day is
     * ignored.
     */
    private void balance(Calendar d1, Calendar d2) {
        try {
            String xslUrl = setup.get( "contract.balance.xslt", "contract_balance_print.xsl" );
            String output = getParameter( "output", "html" );
            if (  "csv".equals( output ) ){
                // The csv setup key replaces the html one entirely, so csv output never falls back
                // to the html stylesheet name.
                xslUrl = setup.get( "contract.balance.csv.xslt", "contract_balance_print_csv.xsl" );
            }
            if (xslUrl != null) {
                rootNode.setAttribute("xslt",xslUrl);
            }
            ContractManager cm = new ContractManager(con);
            Contract contract = cm.getContractById(cid);
            // If no contract is found, the title and comment attributes are left out and the
            // report still runs.
            if(contract!=null){
                rootNode.setAttribute("contractTitle",contract.getTitle());
                rootNode.setAttribute("comment",contract.getComment());
            }
            // These attributes are written before the null fallback below, so they show the dates
            // as parsed and not the substituted current date.
            rootNode.setAttribute("date1",TimeUtils.format(d1,"dd.MM.yyyy"));
            rootNode.setAttribute("date2",TimeUtils.format(d2,"dd.MM.yyyy"));
            // A missing bound falls back to the current moment, which makes the range end or start
            // at the current month.
            Calendar d0 = new GregorianCalendar();
            if (d1==null) d1 = (Calendar)d0.clone();
            if (d2==null) d2 = (Calendar)d0.clone();
            int index = 1;
            int y1 = d1.get(Calendar.YEAR);
            int y2 = d2.get(Calendar.YEAR);
            int m1 = d1.get(Calendar.MONTH)+1;
            int m2 = d2.get(Calendar.MONTH)+1;
            // The four OR branches cover, in order: whole years strictly between y1 and y2, the
            // tail of y1 from m1, the head of y2 up to m2, and months m1..m2 when both years
            // match. Example: month 11 of year Y to month 2 of Y+1 selects Y/11, Y/12, Y+1/1 and
            // Y+1/2. The last column is summa1+summa2-summa3-summa4.
            String query = "SELECT mm, yy, summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=?  AND ( ( yy>? AND yy<? ) OR ( yy=? AND yy<>? AND mm>=? ) OR ( yy<>? AND yy=? AND mm<=? ) OR ( yy=? AND yy=? AND mm>=? AND mm<=? ) ) ORDER BY yy, mm";
            PreparedStatement ps = con.prepareStatement(query);
            try {
            // The thirteen binds must follow the placeholder order of the query exactly; adding or
            // moving a condition requires reordering them.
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
                // These rootNode attributes are overwritten on every row, so after the loop they
                // hold the latest month's figures. When no rows match, they are absent.
                rootNode.setAttribute("summa1", Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
                rootNode.setAttribute("summa2", Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
                rootNode.setAttribute("summa3", Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
                rootNode.setAttribute("summa4", Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
                rootNode.setAttribute("summa5", Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
                // Months are stored 1-based. A value outside the monthNames range is shown as "-"
                // instead of throwing.
                int mm = rs.getInt(1)-1;
                String date = (mm >= 0 && mm < TimeUtils.monthNames.length ? TimeUtils.monthNames[mm] : "-")+" "+rs.getInt(2);
                org.w3c.dom.Element row = createElement(rootNode,"row");
                row.setAttribute("month",date);
                row.setAttribute("input_balance",Utils.formatBigDecimalSumm(rs.getBigDecimal(3)));
                row.setAttribute("charge",Utils.formatBigDecimalSumm(rs.getBigDecimal(4)));
                row.setAttribute("account",Utils.formatBigDecimalSumm(rs.getBigDecimal(5)));
                row.setAttribute("payment",Utils.formatBigDecimalSumm(rs.getBigDecimal(6)));
                row.setAttribute("output_balance",Utils.formatBigDecimalSumm(rs.getBigDecimal(7)));
            }
            rs.close();
            } finally {
                // The statement is closed even when the query fails, but the result set is closed
                // only on the normal path.
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure is printed and rethrown as an unchecked exception, so SQL errors here
            // do not reach doAction's SQLException clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds one "month" element per calendar month from d1 through d2. Each month holds balance,
     * account, charge and payment sections. The caller's d1 Calendar is advanced in place and ends
     * up past d2.
     */
    public void balanceDetail(Calendar d1,Calendar d2){
        try {
            String xslUrl = setup.get( "contract.xslt", "contract_balance_detail_print.xsl" );
            String output = getParameter( "output", "html" );
            if (  "csv".equals( output ) ){
                xslUrl = setup.get( "contract.csv.xslt", "contract_balance_detail_print_csv.xsl" );
            }
            if (xslUrl != null) {
                rootNode.setAttribute("xslt",xslUrl);
            }

            ContractManager cm = new ContractManager( con );
            Contract contract = cm.getContractById(cid);
            if(contract!=null){
                rootNode.setAttribute("contractTitle",contract.getTitle());
                rootNode.setAttribute("comment",contract.getComment());
            }
            
            rootNode.setAttribute("date1", TimeUtils.format(d1,"dd.MM.yyyy"));
            rootNode.setAttribute("date2", TimeUtils.format(d2,"dd.MM.yyyy"));

            BalanceUtils bu = new BalanceUtils(con);
            // The last stored balance month and its balance are read once here. Every month after
            // that month reuses this balance instead of querying.
            Date lastMonth = bu.getLastBalanceMonth(contract);
            String lastOutBalance = Utils.formatBigDecimalSumm(bu.getBalance(lastMonth, cid));
            
            // d1 is moved to the first of its month and then stepped by whole months, so every
            // month whose first day is on or before d2 is included. Example: from the 15th of
            // month 11 to the 10th of month 2 gives months 11, 12, 1 and 2, and the loop stops
            // once d1 becomes the 1st of month 3.
            while(d1.before(d2) || d1.equals(d2)){
                Element month = createElement(rootNode,"month");
                String mmyy = TimeUtils.monthNames[d1.get(Calendar.MONTH)] +"  "+ d1.get(Calendar.YEAR);
                month.setAttribute("title",mmyy);
                Calendar date1 = new GregorianCalendar(d1.get(Calendar.YEAR),d1.get(Calendar.MONTH),1);
                d1.set(Calendar.DATE, 1);
                // date2 is the last day of d1's month: add one month, go to the 1st, then step
                // back one day. For February in a leap year, this gives the 29th.
                Calendar date2 = (Calendar)d1.clone();
                date2.add(Calendar.MONTH,1);
                date2.set(Calendar.DATE,1);
                date2.add(Calendar.DAY_OF_YEAR,-1);
                d1.add(Calendar.MONTH, 1);
                
                Period period = new Period();
                period.setDateFrom(date1.getTime());
                period.setDateTo(date2.getTime());               
         
                // A month that starts after the last stored balance month gets a synthetic
                // section: incoming and outgoing balances both equal the last balance, and every
                // movement is 0.00. The database is not queried for it.
                if(lastMonth!=null && lastMonth.compareTo(date1.getTime())<0){
                    Element balance = createElement(month, "balance");
                    Element table = createElement(balance,"table");
                    table.setAttribute("summa1", lastOutBalance);
                    table.setAttribute("summa2", "0.00");
                    table.setAttribute("summa3", "0.00");
                    table.setAttribute("summa4", "0.00");
                    table.setAttribute("summa5", lastOutBalance);
                    
                    Element account = createElement(month, "account");
                    Element tableA = createElement( account, "table");
                    tableA.setAttribute("summa", "0.00");

                    Element charge = createElement(month, "charge");
                    Element tableCh = createElement(charge,"table");
                    tableCh.setAttribute("summa", "0.00");

                    Element payment = createElement(month, "payment");
                    Element tablePay = createElement(payment,"table");
                    tablePay.setAttribute("summa", "0.00");                    
                }else{
                    // Otherwise the four sections are built from the database for exactly this
                    // month's first-to-last-day period, in the order balance, account, charge,
                    // payment.
                    Element balance = createElement(month,"balance");
                    balance(balance, period);

                    Element account = createElement(month,"account");
                    balanceAccount(account, period);

                    Element charge = createElement(month,"charge");
                    balanceCharges(charge, period);
                    
                    Element payment = createElement(month,"payment");
                    balancePayments(payment, period);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

}
