/*
 * Base class for mail reports. init stores the Setup, takes a database connection from it and
 * prepares an empty namespace-aware DOM document for subclasses to fill. The helper methods turn
 * that XML into an HTML mail and format times and costs for it. init must run before
 * sendXHTMLReport, which reads the Setup.
 */
package seltevo.billing.server.mail;

import seltevo.billing.server.util.MailMsg;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public abstract class DefaultMailReport implements MailReport {
	protected Setup       setup = null;
	protected Connection  con = null;
	protected int         mid = 0;
	protected Document    doc = null;

	@Override
	public void init(Setup setup) {
		this.setup = setup;
		con = setup.getDBConnection();
		try {
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
			// If building the document fails, the exception is only printed and doc stays null.
			doc = docBuilder.newDocument();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getMid() {
		return mid;
	}

	@Override
	public void setMid(int value) {
		mid = value;
	}

	/**
	 * Returns null on success or the exception's message on failure. The stylesheet path is the
	 * Setup value under xslt_key, and koi8-r is used for both the transform and the declared
	 * charset so they match.
	 */
	protected String sendXHTMLReport(Document xml, String xslt_key, String subject, String email) {
		StringWriter sw = new StringWriter();
		XMLUtils.xmlToHtml(xml, setup.get(xslt_key, ""), sw, "koi8-r");
		MimeMultipart mm = new MimeMultipart();
		MimeBodyPart mbp = new MimeBodyPart();
		try {
			mbp.setContent(sw.toString(), "text/html;charset=koi8-r");
			mm.addBodyPart(mbp);
			MailMsg msg = new MailMsg(setup);
			msg.sendMessage(email, subject, mm);
		}
		catch (Exception ex) {
			return ex.getLocalizedMessage();
		}
		return null;
	}

	/**
	 * Renders seconds as zero-padded h:m:s followed by the raw count, e.g. 3725 gives 01:02:05
	 * [3725]. Hours are not capped, so 360000 gives 100:00:00 [360000].
	 */
	protected String formatSessionTime(int value) {
		StringBuffer buf = new StringBuffer();
		if (value/3600 < 10) {
			buf.append('0');
		}
		buf.append(value/3600);
		buf.append(':');
		if ((value%3600)/60 < 10) {
			buf.append('0');
		}
		buf.append((value%3600)/60);
		buf.append(':');
		if ((value%60) < 10) {
			buf.append('0');
		}
		buf.append(value%60);
		buf.append(" [");
		buf.append(value);
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Uses a comma as the decimal mark, spaces for grouping and two fixed decimals, e.g. 1234567.5
	 * gives 1 234 567,50 and 0.5 gives 0,50.
	 */
	protected String formatSessionCost(float value) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		dfs.setGroupingSeparator(' ');
		DecimalFormat df = new DecimalFormat("###,###,##0.00", dfs);
		return df.format(value);
	}
}
