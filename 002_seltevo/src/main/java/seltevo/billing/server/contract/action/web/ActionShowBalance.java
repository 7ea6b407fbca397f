/*
 * Builds a monthly balance page for the logged-in contract. doAction takes the month and year from
 * the request, defaulting to the current ones, and widens the contract id into a list that
 * includes dependent subcontracts. It then fills the opening amount, the payment, charge and
 * account rows and their totals from the database, and gathers web messages through an event. The
 * two output methods, one writing DOM elements and one filling dataMap, only read these fields, so
 * they depend on doAction having finished and reached setData.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractWebMessagesEvent;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

@ActionConType(2)
public class ActionShowBalance extends ActionBase {
    @Override
    protected void setDataForXslt(){
	rootNode.setAttribute("status", "");
	
	// The chosen period goes out as month and year attributes, and the year list offers five
	// years, from four years back to the current one, in ascending order.
	Element date = createElement(rootNode, "date");
	date.setAttribute("month", String.valueOf(mm));
	date.setAttribute("year", String.valueOf(yy));
	Calendar c = new GregorianCalendar();
	int year = c.get(Calendar.YEAR);
	for (int i = year - 4; i <= year; i++) {
	    Element element = createElement(date, "year");
	    element.setAttribute("value", String.valueOf(i));
	}
	
	Element balance = createElement(rootNode, "balance");
	Element accounts = createElement(balance, "accounts");
	Element payments = createElement(balance, "payments");
	Element charges =createElement(balance, "charges");
	// Each row is a pair built in doAction: index 0 is the display text and index 1 the amount
	// string.
	for (String[] str: paymentList) {
	    Element payment = createElement(payments, "payment");
	    payment.setAttribute("title", str[0]);
	    payment.setAttribute("value", str[1]);
	}
	
	for (String[] str: chargeList) {
	    Element charge = createElement(charges, "charge");
	    charge.setAttribute("title", str[0]);
	    charge.setAttribute("value", str[1]);
	}
	
	for (String[] str: accountList) {
	    Element account = createElement(accounts, "account");
	    account.setAttribute("title", str[0]);
	    account.setAttribute("value", str[1]);
	}
	
	balance.setAttribute("summa1", Utils.formatBigDecimalSumm(summa1));
	balance.setAttribute("summa2", Utils.formatBigDecimalSumm(summa2));
	balance.setAttribute("summa3", Utils.formatBigDecimalSumm(summa3));
	balance.setAttribute("summa4", Utils.formatBigDecimalSumm(summa4));
	// The closing figure is the opening amount plus payments minus account sums minus charges; for
	// example 100 + 50 - 30 - 20 gives 70.
	balance.setAttribute("summa5", Utils.formatBigDecimalSumm(summa1.add(summa2).subtract(summa3).subtract(summa4)));
	balance.setAttribute("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
	
	// The flag is written only when the subcontract lookup with argument 1 returns at least one
	// entry; otherwise the attribute is left out.
	if (cm.getSubContracts(cid, 1).size() > 0) {
	    rootNode.setAttribute("has_independent_subs", "1");
	}
	
	// The messages come from the event processed in doAction; when there are none, no messages
	// element is created.
	List<String> messages = event.getMessages();
	if (messages.size() > 0) {
	    Element messagesEl = createElement(rootNode, "messages");
	    for (String message: messages) {
		Element messageEl = createElement(messagesEl, "message");
		messageEl.setAttribute("text", message);
	    }
	}
    }
    
    /**
     * Month and year stay -1 until doAction reads them; mm is 1-based, converted from the
     * zero-based Calendar.MONTH.
     */
    private int mm = -1;
    private int yy = -1;
    private Calendar nowDate = null;
    /**
     * The totals start at zero so that a month with no rows reports 0; summa1 stays zero for a
     * dependent subcontract.
     */
    private BigDecimal summa1 = BigDecimal.ZERO;
    private BigDecimal summa2 = BigDecimal.ZERO;
    private BigDecimal summa3 = BigDecimal.ZERO;
    private BigDecimal summa4 = BigDecimal.ZERO;
    // Баланс заказчика
    
    private ContractManager cm = null;
    private Contract contract = null;

    /**
     * Each row is a [display text, amount] pair, and doAction replaces each list with a new one
     * before filling it.
     */
    private List<String[]> paymentList = new ArrayList<String[]>();
    private List<String[]> chargeList = new ArrayList<String[]>();
    private List<String[]> accountList = new ArrayList<String[]>();

    private ContractWebMessagesEvent event;
    
    @Override
    public void doAction() throws SQLException, BGException {
	nowDate = new GregorianCalendar();
	// Calendar.MONTH counts from zero, hence the +1 for the default here and the -1 when the
	// period calendar is built below.
	mm = getIntParameter("month", nowDate.get(Calendar.MONTH) + 1);
	yy = getIntParameter("year", nowDate.get(Calendar.YEAR));
	
	// cids becomes a comma-separated id list, such as "5" or "5,7,9" with dependent subcontracts,
	// which is spliced into the IN clauses so that their payments, charges and accounts are
	// included.
	String cids = String.valueOf(cid);
	
	cm = new ContractManager(con);
	contract = cm.getContractById(cid);
	
	if (Utils.notBlankString(contract.getDependSubList())) {
	    cids += ("," + contract.getDependSubList());
	}
	
	PreparedStatement ps = null;
	try {
	    ResultSet rs = null;
	    String query;
	    
	    // The period is the half-open range from the first of the chosen month up to the first of
	    // the next month. Adding a month rolls December into January of the following year, and
	    // nowDate keeps that later value, which setDataToRequest uses.
	    nowDate = new GregorianCalendar(yy, mm - 1, 1);
	    Date fromDate = nowDate.getTime();
	    nowDate.add(Calendar.MONTH, 1);
	    Date toDate = nowDate.getTime();
	    
	    BalanceUtils balanceUtils = new BalanceUtils(con);
	    
	    // Вычислить задолженность контракта если это самостоятельный или независимый субконтракт
	    if (!contract.isDependSub()) { 	
		// The opening amount is taken as of the first day of the period and only for the
		// contract's own id, not the whole cids list.
		summa1 = balanceUtils.getBalanceSumma1(fromDate, cid);
	    }
		
	    // Получить список платежей очередной пачкой
	    query =
		"SELECT t2.title, t1.summa, t1.dt, t1.comment FROM contract_payment AS t1" +
		" LEFT JOIN contract_payment_types AS t2 ON t1.pt=t2.id" +
		" WHERE t1.cid IN (" + cids + ") AND t1.dt>=? AND t1.dt<? ORDER BY t1.dt";
	    ps = con.prepareStatement(query);
	    ps.setDate(1, TimeUtils.convertDateToSqlDate(fromDate));
	    ps.setDate(2, TimeUtils.convertDateToSqlDate(toDate));
	    rs = ps.executeQuery();
	    // Each row's amount is both listed and added to summa2. Because of the LEFT JOIN, a
	    // payment with no matching type gets "?" as its title inside format.
	    paymentList = new ArrayList<String[]>();
	    while (rs.next()) {
		String[] str = new String[2];
		BigDecimal value = rs.getBigDecimal(2);
		str[0] = format(rs.getString(1), rs.getDate(3), rs.getString(4));
		str[1] = String.valueOf(value);
		paymentList.add(str);
		summa2 = summa2.add(value);
	    }
	    rs.close();
	    ps.close();
	    // Получить список расходов очередной пачкой
	    query =
		"SELECT t2.title, t1.summa, t1.dt, t1.comment FROM contract_charge AS t1" +
		" LEFT JOIN contract_charge_types AS t2 ON t1.pt=t2.id" +
		" WHERE t1.cid IN ( " + cids + " ) AND t1.dt>=? AND t1.dt<? ORDER BY t1.dt";
	    ps = con.prepareStatement(query);
	    ps.setDate(1, TimeUtils.convertDateToSqlDate(fromDate));
	    ps.setDate(2, TimeUtils.convertDateToSqlDate(toDate));

	    rs = ps.executeQuery();
	    chargeList = new ArrayList<String[]>();
	    while (rs.next()) {
		String[] str = new String[2];
		BigDecimal value = rs.getBigDecimal(2);
		str[0] = format(rs.getString(1), rs.getDate(3), rs.getString(4));
		str[1] = String.valueOf(value);
		chargeList.add(str);
		summa4 = summa4.add(value);
	    }
	    rs.close();
	    ps.close();

	    // Account rows are matched on their month and year columns rather than a date range, and
	    // SQL rounds each amount to two decimal places. A row with no matching service is titled
	    // "?".
	    query = "SELECT t2.title, ROUND(t1.summa,2) FROM contract_account AS t1 LEFT JOIN service AS t2 ON t1.sid=t2.id" +
		" WHERE cid IN ( " + cids + " ) AND mm=? AND yy=?";
	    ps = con.prepareStatement(query);
	    ps.setInt(1, mm);
	    ps.setInt(2, yy);
	    rs = ps.executeQuery();
	    accountList = new ArrayList<String[]>();
	    while (rs.next()) {
		String[] str = new String[2];
		BigDecimal value = rs.getBigDecimal(2);
		String title = rs.getString(1);
		str[0] = (title == null) ? "?" : title;
		str[1] = String.valueOf(value);
		accountList.add(str);
		summa3 = summa3.add(value);
	    }
	    rs.close();
	    ps.close();
	    
	    // The event goes through the event processor, which can add the messages that
	    // setDataForXslt later reads through getMessages.
	    event = new ContractWebMessagesEvent(cid);
	    EventProcessor.getProcessor().processEvent(con, event);
	    
	    
	    // setData runs only on success; on any exception the error text is set for the page and
	    // the open statement is closed instead.
	    setData();
	}
	catch (Exception e){
	    e.printStackTrace();
	    setWebErrorMessage(e.getLocalizedMessage());
	    ServerUtils.closeStatement(ps);
	}
    }
    
    /**
     * Builds the text "dd.MM.yyyy title (comment)". A null title becomes "?", and an empty comment
     * drops the part in brackets, leaving just the date and title.
     */
    private String format(String title, java.sql.Date date, String comment) {
	StringBuilder sb = new StringBuilder();
	sb.append(TimeUtils.format(date,"dd.MM.yyyy"));
	sb.append(' ');
	sb.append((title == null) ? "?" : title);
	if (!Utils.isEmptyString(comment)){
	    sb.append(" (");
	    sb.append(comment);
	    sb.append(')');
	}
	return sb.toString();
    }

    @Override
    protected void setDataToRequest() {
	dataMap.put("month", mm);
	dataMap.put("year", yy);
	
	// nowDate here holds the first of the month after the selected one, so choosing December
	// starts the list at the following year; the list holds four years counting down.
	int year = nowDate.get(Calendar.YEAR);
	List<Integer> yearList = new ArrayList<Integer>();
	for(int i=year;i>year-4;i--) yearList.add(i);
	dataMap.put("yearList", yearList);
	
	dataMap.put("paymentList", paymentList);
	dataMap.put("chargeList", chargeList);
	dataMap.put("accountList", accountList);
	dataMap.put("summa1", Utils.formatBigDecimalSumm(summa1));
	dataMap.put("summa2", Utils.formatBigDecimalSumm(summa2));
	dataMap.put("summa3", Utils.formatBigDecimalSumm(summa3));
	dataMap.put("summa4", Utils.formatBigDecimalSumm(summa4));
	dataMap.put("summa5", Utils.formatBigDecimalSumm(summa1.add(summa2).subtract(summa3).subtract(summa4)));
	
	dataMap.put("limit", Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
	
	if (cm.getSubContracts(cid, 1).size() > 0) {
	    dataMap.put("has_independent_subs", "1");
	}
	
    }
}
