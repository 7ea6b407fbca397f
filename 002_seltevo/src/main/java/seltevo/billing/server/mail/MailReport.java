/*
 * Contract for pluggable mail reports: after init, a caller lists report ids, titles and formats,
 * then sendReport mails one report for a contract and date range.
 */
package seltevo.billing.server.mail;

import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;

public interface MailReport {
	abstract void   init(Setup setup);
	abstract String[] getReportsID();
	abstract String getReportTitle(String report_id);
	abstract String[] getFormatsList();
	abstract void   setMid(int mid);
	abstract int    getMid();
	abstract void   sendReport(int cid, String report_id, String report_format, Calendar date_from, Calendar date_to, String email, String subject);
}
