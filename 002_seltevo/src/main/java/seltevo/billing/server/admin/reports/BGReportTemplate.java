/*
 * Loads JasperReports templates from URLs, compiles them and fills them with data produced
 * according to the language declared on each template's query. getJasperReport resolves the
 * location, optionally caches the compiled report by URL, and embeds a PDF font into text elements
 * before compiling. The fill methods call processReport, which calls processQuery to build a
 * ReportResult of data source and parameters. The query text is run as a BeanShell, Java or
 * JavaScript script defining fillReport, as SQL after parseQuery expands placeholders, or as XPath
 * over a DOM document. The filled report is then written as Jasper print data, PDF, XLS or a
 * merged PDF.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;

import bsh.Interpreter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

public class BGReportTemplate
{
	/**
	 * Contract for script-defined fillers: it receives the connection and filter and must store
	 * its data source and parameters in the given result.
	 */
	public static interface ReportFiller {
		void fillReport(Connection con, BGReportFilter filter, ReportResult result) throws Exception;
	}
	
	/**
	 * Output of a filler; the mid field carries the filter's "mid" parameter (default -1) so that
	 * sql() can expand module month table names.
	 */
	public static class ReportResult {
		protected JRDataSource dataSource;
		protected Map<String, Object> params;
		protected int mid;
		public ReportResult(int mid, JRDataSource dataSource, Map<String, Object> params) {
			this.dataSource = dataSource;
			this.params = params;
			this.mid = mid;
		}
		public ReportResult(int mid) {
			this.mid = mid;
		}
		public void setDataSource(JRDataSource dataSource) {
			this.dataSource = dataSource;
		}
		public void setMid(int mid) {
			this.mid = mid;
		}
		/**
		 * Convenience overloads wrap a map collection or a JDBC result set into the report's data
		 * source types, so scripts need not build them.
		 */
		public void setDataSource(Collection<Map<String, Object>> dataSource) {
			this.dataSource = new BGMapCollectionDataSource(dataSource);
		}
		public void setDataSource(ResultSet dataSource) {
			this.dataSource = new BGRSDataSource(dataSource);
		}
		public void setParams(Map<String, Object> params) {
			this.params = params;
		}

		/**
		 * Lets scripts expand the same placeholders as SQL queries, using this result's mid.
		 */
		public String sql(String sql, BGReportFilter filter) {
			return BGReportTemplate.parseQuery(sql, filter, mid);
		}
		
		public JRDataSource createDataSource(ResultSet dataSource) {
			return new BGRSDataSource(dataSource);
		}
		
		public JRDataSource createDataSource(Collection<Map<String, Object>> dataSource) {
			return new BGMapCollectionDataSource(dataSource);
		}
		
		public int getMid() {
			return mid;
		}
		public Map<String, Object> getParams() {
			return params;
		}
	}
	
	/**
	 * Compiled reports keyed by URL; shared across threads, hence the synchronized map.
	 */
	private static final Map<Object,JasperReport> reports =
		Collections.synchronizedMap(new HashMap<Object, JasperReport>());

	/**
	 * Filler constructors keyed by the full Java query text, so identical text reuses the compiled
	 * class.
	 */
	private static final Map<Object, Constructor<? extends ReportFiller>> javaConstructors = new ConcurrentHashMap<Object, Constructor<? extends ReportFiller>>();

	/**
	 * Month index to name, built from TimeUtils.monthNames and handed to every report as the
	 * "_months" parameter; an exception here is printed and leaves the map partly filled.
	 */
	private static final Map<Integer,String> months;
	static {
		months = new HashMap<Integer, String>();
		try {
			for(int i=0; i<TimeUtils.monthNames.length; i++) {
				months.put(i, TimeUtils.monthNames[i]);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The working directory as a URI; relative template locations are resolved against it.
	 */
	private static URI contextURI = (new File(".")).toURI().normalize();

	/**
	 * Fallback settings used when no setup is available, so every lookup returns its default.
	 */
	private static final ParameterMap emptySetup = new ParameterMap.DefaultParameterMap(Collections.emptyMap());

	private BGReportTemplate() {
	}
	
	public static JasperReport getJasperReport(URL url) {
		return getJasperReport(Server.getSetupData(), url);
	}
	
	/**
	 * The file name is appended as plain text to the "server.xslt" setting, so that setting must
	 * end with a separator for the URI to point inside it.
	 */
	public static JasperReport getJasperReport(String file) {
		try {
			Setup setup = Setup.getSetup();
			return getJasperReport(new URI(setup.get("server.xslt", null)+file));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JasperReport getJasperReport(URI uri) {
		ParameterMap setup = Setup.getSetup();
		if (setup == null) {
			setup = emptySetup;
		}
		return getJasperReport(setup, uri);
	}

	/**
	 * Errors are printed and null is returned, so callers must handle a null report.
	 */
	public static JasperReport getJasperReport(ParameterMap setup, URI uri) {
		try {
			if (!uri.isAbsolute()) {
				uri = contextURI.resolve(uri);
			}
			return getJasperReport(setup, uri.toURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Caching is on unless "reports.cache" is exactly "0"; any other value, or none, caches. With
	 * the cache on, a changed template file keeps its old compiled form for that URL.
	 */
	public static JasperReport getJasperReport(ParameterMap setup, URL url) {
		JasperReport result;
		if(! "0".equals(setup.get("reports.cache", "1"))) {
			result = reports.get(url);
			if(result == null) {
				reports.put(url, result=newJasperReport(setup, url));
			}
		} else {
			result = newJasperReport(setup, url);
		}
		return result;
	}

	/**
	 * The stream is closed even if parsing fails; any failure while loading, preparing or
	 * compiling is printed and yields null.
	 */
	private static JasperReport newJasperReport(ParameterMap setup, URL url) {
		try {
			InputStream in = url.openStream();
			JasperDesign design;
			try {
				design = JRXmlLoader.load(in);
			} finally {
				in.close();
			}
			prepareJasperDesign(setup, design);
			return JasperCompileManager.compileReport(design);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs only when "reports.pdf.setdefault" is "1", its default; encoding and font fall back to
	 * the JasperReports global defaults when the setup gives none. Each band is handled
	 * separately, and missing bands are skipped.
	 */
	public static void prepareJasperDesign(ParameterMap setup, JasperDesign design) {
		if ("1".equals(setup.get("reports.pdf.setdefault", "1"))) {
			String pdfEncoding = setup.get("reports.pdf.default.encoding", JRProperties.getProperty("net.sf.jasperreports.default.pdf.encoding"));
			String pdfFont = setup.get("reports.pdf.default.font", JRProperties.getProperty("net.sf.jasperreports.default.pdf.font.name"));
			prepareJasperDesign(design.getBackground(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getColumnFooter(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getColumnHeader(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getDetail(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getLastPageFooter(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getPageFooter(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getPageHeader(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getSummary(), pdfEncoding, pdfFont);
			prepareJasperDesign(design.getTitle(), pdfEncoding, pdfFont);
		}
	}

	/**
	 * Only elements directly in the band that implement JRFont are changed.
	 */
	private static void prepareJasperDesign(JRBand band, String pdfEncoding, String pdfFont) {
		if (band == null) {
			return;
		}
		for (JRElement e : band.getElements()) {
			if (e instanceof JRFont) {
				JRFont ff = (JRFont) e;
				// Elements whose own flag or style already asks for PDF embedding keep their
				// settings; the rest get the configured font and encoding.
				if (!ff.isPdfEmbedded() && (ff.getStyle() == null || !Boolean.TRUE.equals(ff.getStyle().isPdfEmbedded()))) {
					ff.setPdfEmbedded(true);
					ff.setPdfFontName(pdfFont);
					ff.setPdfEncoding(pdfEncoding);
				}
			}
		}
	}

	/**
	 * Writes the filled report in Jasper's own print format; a fill failure is printed and
	 * rethrown unchecked.
	 */
	public static void fillReportToStream(JasperReport report, BGReportFilter filter, Connection con, Document doc, OutputStream out) {
		try {
			ReportResult result = processReport(report, filter, con, doc);
			JasperFillManager.fillReportToStream(report, out, result.params, result.dataSource);
		}
		catch(JRException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public static void fillReportToPdfStream(JasperReport report, BGReportFilter filter, Connection con, Document doc, OutputStream out) {
		try {
			ReportResult result = processReport(report, filter, con, doc);
			JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);
			JasperExportManager.exportReportToPdfStream(print, out);
		}
		catch(JRException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * IS_ONE_PAGE_PER_SHEET false puts all pages on a single worksheet.
	 */
	public static void fillReportToXlsStream(JasperReport report, BGReportFilter filter, Connection con, Document doc, OutputStream out) {
		try {
			ReportResult result = processReport(report, filter, con, doc);
			JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);
			JRXlsExporter exporter = new JRXlsExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
			exporter.setParameter(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, false);
			exporter.exportReport();
		}
		catch(JRException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Each report is filled on its own with the same filter, connection and document, and the
	 * prints are exported as one PDF in list order.
	 */
	@SuppressWarnings("unchecked")
	public static void fillReportToPdfStream(List<JasperReport> reports, BGReportFilter filter, Connection con, Document doc, OutputStream out) {
		try {
			List<JasperPrint> prints = new ArrayList<JasperPrint>();
			for (JasperReport report : reports) {
				ReportResult result = processReport(report, filter, con, doc);
				JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);
				prints.add(print);
			}
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, prints);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
			exporter.exportReport();
		}
		catch(JRException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Passes no document, so a template with an XPath query gets the fallback data source instead.
	 */
	public static void fillReportToStream(JasperReport report, BGReportFilter filter, Connection con, OutputStream out) {
		fillReportToStream(report, filter, con, null, out);
	}
	
	/**
	 * The mid is read before the try block, so it is taken from the filter even when the report
	 * turns out to be null.
	 */
	private static ReportResult processReport(JasperReport report, BGReportFilter filter, Connection con, Document doc) {
		int mid = filter.getIntParam("mid", -1);
		try {
			if (report == null) {
				System.out.println("Reports: Report is null!!!");
				throw new IllegalArgumentException("Report is null");
			}
			JRQuery query = report.getQuery();
			ReportResult result = processQuery(report, report.getFields(), filter, query, con, doc, mid);
			// These entries are added after the filler has run, so they replace any values the
			// filler stored under the same names.
			result.params.put("_filter", filter);
			result.params.put("_months", months);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * The parameter map is created before the filler runs so the "_document" and "_fields" entries
	 * are visible to it; a filler may still replace the whole map. A missing query, or a language
	 * not listed, gives an empty parameter map and the fallback data source.
	 */
	private static ReportResult processQuery(JasperReport report, JRField[] fields, BGReportFilter filter, JRQuery query, Connection con, Document doc, int mid) throws Exception {
		ReportResult result = new ReportResult(mid);
		result.params = new HashMap<String, Object>();
		result.params.put("_document", doc);
		result.params.put("_fields", fields);
		if (query!=null) {
			// The BeanShell text must define a global fillReport method, which is invoked with the
			// connection, filter and result.
			if("bgbs".equalsIgnoreCase(query.getLanguage())) {
				Interpreter i = new Interpreter();
				i.getNameSpace().importCommands("/ru/seltevo/bgbilling/kernel/script/server/bsh/commands");
				i.eval(query.getText());
				i.getNameSpace().getGlobal(i).invokeMethod("fillReport", new Object[]{con, filter, result});
			} else if("java".equalsIgnoreCase(query.getLanguage())) {
				BGReportConf conf = Server.getSetupData().getConfig(0, BGReportConf.class);
				Constructor<? extends ReportFiller> c = null;
				// With caching off the lookup is skipped, so the script is evaluated again and a
				// new constructor is stored.
				if(conf.cache) {
					c = javaConstructors.get(query.getText());
				} else {
					c = null;
				}
				if(c == null) {
					// The evaluated script must return an object whose class implements
					// ReportFiller and has a no-argument constructor; a new instance is built for
					// each fill.
					ScriptEngine e = new ScriptEngineManager().getEngineByName("java");
					Object obj = e.eval(query.getText());
					Class<? extends ReportFiller> clazz = obj.getClass().asSubclass(ReportFiller.class);
					c = clazz.getDeclaredConstructor();
					c.setAccessible(true);
					javaConstructors.put(query.getText(), c);
				}
				ReportFiller filler = c.newInstance();
				filler.fillReport(con, filter, result);
			} else if("javascript".equalsIgnoreCase(query.getLanguage())) {
				ScriptEngine e = new ScriptEngineManager().getEngineByName("js");
				e.eval(query.getText());
				// The script must define a top-level fillReport function; getInterface binds the
				// interface to it.
				ReportFiller filler = ((Invocable) e).getInterface(ReportFiller.class);
				filler.fillReport(con, filter, result);
			} else if("sql".equalsIgnoreCase(query.getLanguage())) {
				String q = query.getText();
				q = parseQuery(q, filter, mid);
				ResultSet rs = con.createStatement().executeQuery(q);
				result.setDataSource(new BGRSDataSource(rs));
			} else if("xpath".equalsIgnoreCase(query.getLanguage()) && doc != null) {
				BGXmlDataSource ds = new BGXmlDataSource(doc, query.getText(), fields);
				result.setDataSource(ds);
				// The XPath data source is also exposed as a parameter so the report can reach it
				// directly.
				result.params.put("_xpath", ds);
			}
		}
		if(result.params == null) {
			result.params = new HashMap<String, Object>();
		}
		// Jasper is always handed a data source, even when the query produced none.
		if(result.dataSource == null) {
			result.dataSource = new BGMapCollectionDataSource(null);
		}
		return result;
	}

	/**
	 * Placeholders expanded by parseQuery; each takes filter parameter names made of word
	 * characters, and only $(...) also allows dots.
	 */
	private static final Pattern patMM = Pattern.compile("\\$mm\\(\\s*(\\w+)\\s*\\)");
	private static final Pattern patYY = Pattern.compile("\\$yy\\(\\s*(\\w+)\\s*\\)");
	private static final Pattern patModuleMonth = Pattern.compile("\\$module_month_table\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)");
	private static final Pattern patMonth = Pattern.compile("\\$month_table\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)");
	private static final Pattern patDate = Pattern.compile("\\$date\\(\\s*(\\w+)\\s*\\)");
	private static final Pattern patTime = Pattern.compile("\\$time\\(\\s*(\\w+)\\s*\\)");
	private static final Pattern patDollar = Pattern.compile("\\$\\(\\s*([\\w\\.]+)\\s*\\)");

	/**
	 * Each pattern is handled in turn: every match is replaced and the matcher is rebuilt on the
	 * changed string, so the search restarts from the beginning until no match is left. A
	 * parameter that is absent replaces its placeholder with nothing. For example, with a calendar
	 * parameter "date1" in March, "$mm(date1)" becomes "03" and "$yy(date1)" becomes its
	 * four-digit year.
	 */
	private static String parseQuery(String q, BGReportFilter f, int mid) {
		Matcher m;
		m = patMM.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(name);
			if(c != null) {
				SimpleDateFormat mm = new SimpleDateFormat("MM");
				q = m.replaceFirst(mm.format(c.getTime()));
			} else {
				q = m.replaceFirst("");
			}
			m = patMM.matcher(q);
		}
		m = patYY.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(name);
			if(c != null) {
				SimpleDateFormat mm = new SimpleDateFormat("yyyy");
				q = m.replaceFirst(mm.format(c.getTime()));
			} else {
				q = m.replaceFirst("");
			}
			m = patYY.matcher(q);
		}
		// The table name comes from ServerUtils using the first argument, the month of the
		// calendar parameter named by the second, and the module id mid.
		m = patModuleMonth.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(m.group(2));
			if(c != null) {
				q = m.replaceFirst(ServerUtils.getModuleMonthTableName(name, c.getTime(), mid));
			} else {
				q = m.replaceFirst("");
			}
			m = patModuleMonth.matcher(q);
		}
		m = patMonth.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(m.group(2));
			if(c != null) {
				q = m.replaceFirst(ServerUtils.getMonthTableName(name, c.getTime()));
			} else {
				q = m.replaceFirst("");
			}
			m = patMonth.matcher(q);
		}
		// Dates are written in the form java.sql.Date.toString gives and times in the form of
		// Timestamp.toString, without quotes, so the query must supply any quoting it needs.
		m = patDate.matcher(q);
		while(m.find()) {
			Calendar c = f.getCalendarParam(m.group(1));
			if(c != null) {
				q = m.replaceFirst(TimeUtils.convertCalendarToSqlDate(c).toString());
			} else {
				q = m.replaceFirst("");
			}
			m = patDate.matcher(q);
		}
		
		m = patTime.matcher(q);
		while(m.find()) {
			Calendar c = f.getCalendarParam(m.group(1));
			if(c != null) {
				q = m.replaceFirst(TimeUtils.convertCalendarToTimestamp(c).toString());
			} else {
				q = m.replaceFirst("");
			}
			m = patTime.matcher(q);
		}
		// Plain string parameters are expanded last, so placeholders inside their values are
		// inserted as text and not expanded.
		m = patDollar.matcher(q);
		while(m.find()) {
			String c = f.getStringParam(m.group(1));
			if(c != null) {
				// parameter value is inserted literally, '$' and '\' are not group references
				q = m.replaceFirst(Matcher.quoteReplacement(c));
			} else {
				q = m.replaceFirst("");
			}
			m = patDollar.matcher(q);
		}
		return q;
	}
}
