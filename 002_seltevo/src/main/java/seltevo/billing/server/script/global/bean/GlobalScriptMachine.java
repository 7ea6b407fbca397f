/*
 * Runs one BeanShell script with captured output. On request it writes a run report to a monthly
 * log table and raises an alarm. runScript borrows master and slave connections and evaluates the
 * script with setup, con and conSlave bound. It then calls the script's main if a main with that
 * signature exists. Output, error text, exceptions and deprecation warnings are gathered into the
 * report, and both connections are closed in every case.
 */
package seltevo.billing.server.script.global.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import bsh.BshMethod;
import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Механизм исполнения скриптов. Разработан на основе интерпретатора
 * BeanShell
 * 
 */
public class GlobalScriptMachine {
	private static final Logger log = Logger.getLogger("global.script");

	private ScriptInstance function;

	public GlobalScriptMachine(ScriptInstance function) {
		this.function = function;
		try {
			// The guard skips building the message when debug logging is off. A failure in
			// toString is printed, not thrown.
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append("Creating script machine for function: ")
						.append(function.toString()).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Object runScript(DefaultServerSetup setup, boolean logProcess) {
		Object result = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();

		PrintStream outPrintStream = new PrintStream(out);
		PrintStream errPrintStream = new PrintStream(err);

		StringBuilder warnings = new StringBuilder();
		StringWriter exceptions = new StringWriter();

		// Process time covers the script run and the deprecation check.
		long time = System.currentTimeMillis();

		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();

		try {
			// This catch takes any Throwable from the script, so script errors land in the report
			// instead of ending the run.
			try {
				runScriptImpl(setup, con, conSlave, outPrintStream, errPrintStream);

				ScriptInstance.DeprecatedCheker.checkOnDeprecated(function.getInterpreter(), function, warnings);
			} catch (Throwable ex) {
				log.error("Eval error: " + ex.getMessage(), ex);

				exceptions.append(ex.getMessage()).append("\n");
				ex.printStackTrace(new PrintWriter(exceptions));
			}

			long processTime = System.currentTimeMillis() - time;

			log.info(new StringBuilder().append("Process time => ").append(processTime).toString());

			// Flushing before the buffers are read makes sure all printed text is counted.
			outPrintStream.flush();
			errPrintStream.flush();

			if (out.size() > 0)
				log.info(out.toString());

			if (err.size() > 0)
				log.error(err.toString());

			// Without logProcess the result stays null; with it the result is the report text.
			if (logProcess) {
				result = logFunctionProcess(setup, con, function.getScript().getTitle(), out.toString(), err.toString(),
						exceptions.toString(), warnings.toString(), processTime);
			}

		} catch (Exception ex) {
			// A failure outside the script run itself leaves the result null.
			log.error(ex.getMessage(), ex);
		} finally {
			ServerUtils.closeConnection(con);
			ServerUtils.closeConnection(conSlave);
		}
		return result;
	}

	/**
	 * The signature main must have to be called: setup, master connection, slave connection.
	 */
	private static final Class<?>[] methodOnEventArgs =
	{ DefaultServerSetup.class, Connection.class, Connection.class };

	/**
	 * Выполнение скриптов
	 * 
	 * @param setup
	 * @param con
	 * @param conSlave
	 * @param outPrintStream
	 * @param errPrintStream
	 * @throws Exception
	 */
	protected void runScriptImpl(DefaultServerSetup setup, Connection con, Connection conSlave,
			PrintStream outPrintStream, PrintStream errPrintStream) throws Exception {
		Map<String, Object> vars = new HashMap<String, Object>();

		vars.put("setup", setup);
		vars.put("con", con);
		vars.put("conSlave", conSlave);

		function.eval(outPrintStream, errPrintStream, vars);

		Interpreter it = function.getInterpreter();

		// main is looked up after eval, when the script body has already run and defined its
		// methods.
		BshMethod method = it.getNameSpace().getMethod("main", methodOnEventArgs);
		if (method != null) {
			// The eval-time variables are unset, so main reaches these objects only through its
			// parameters.
			it.unset("setup");
			it.unset("con");
			it.unset("conSlave");

			function.invoke("main", new Object[]
			{ setup, con, conSlave }, outPrintStream, errPrintStream);
		}
	}

	/**
	 * Запись отчёта о выполнении скрипта в лог в базе данных
	 * 
	 * @param setup
	 * @param con
	 * @param functionName
	 * @param out
	 * @param error
	 * @param ex
	 * @param warnings
	 * @param processTime
	 * @return текст отчёта
	 */
	private String logFunctionProcess(DefaultServerSetup setup, Connection con,
			String functionName, String out, String error, String ex, String warnings, long processTime) {
		// The initial capacity is both texts plus 700 characters for headers and the other
		// sections.
		StringBuffer report = new StringBuffer(out.length() + error.length() + 700);
		Date completeTime = new Date();

		// The report always starts with the completion time, process time and output section, even
		// when output is empty. Each other section appears only when its text is non-blank.
		report.append("COMPLETE_TIME: ").append(TimeUtils.format(completeTime, "dd.MM.yy HH:mm:ss"))
				.append("\nPROCESS_TIME: ").append(processTime).append("\n\nOUT:\n").append(out);

		if (Utils.notBlankString(error))
			report.append("\n\nERROR:\n").append(error);

		if (Utils.notBlankString(ex))
			report.append("\n\nEXCEPTIONS:\n").append(ex);

		if (Utils.notBlankString(warnings))
			report.append("\n\nWARNINGS:\n").append(warnings);

		// The month table comes from the completion time. GlobalScriptLogManager reads the same
		// log_gscript_process month tables.
		String tableName = ServerUtils.getMonthTableName("log_gscript_process", completeTime);
		Connection trashCon = setup.getDBTrashOrMasterConnectionFromPool(tableName);

		try {
			// A missing month table is created with the three columns the log reader selects:
			// time, title and data.
			if (!ServerUtils.tableExists(trashCon, tableName)) {
				String query = new StringBuilder().append("CREATE TABLE ").append(tableName).append("( time DATETIME NOT NULL, ")
						.append("  title VARCHAR(250) NOT NULL, ")
						.append("  data LONGTEXT NOT NULL )").toString();

				setup.checkAndCreatePeriodicTableName(trashCon, tableName, query);
			}

			String query = new StringBuilder("INSERT INTO ").append(tableName).append(" (time, title, data) VALUES (?, ?, ?)").toString();

			PreparedStatement ps = trashCon.prepareStatement(query);
			try {
				ps.setTimestamp(1, TimeUtils.convertDateToTimestamp(completeTime));
				ps.setString(2, functionName);
				ps.setString(3, report.toString());

				ps.executeUpdate();
			} finally {
				ps.close();
			}

			// Any error, exception or warning text raises an alarm, deprecation warnings alone
			// included.
			if (Utils.notBlankString(ex) || Utils.notBlankString(warnings) || Utils.notBlankString(error)) {
				String key = "bgbs.global.script.error";
				long time = System.currentTimeMillis();
				AlarmErrorMessage message = new AlarmErrorMessage(
						"bgbs.global.script.error",
						"Ошибка работы глобального BGBS скрипта", report.toString());

				// The alarm is sent only when needAlarmSend agrees for this key and time.
				if (AlarmSender.needAlarmSend(key, time, 0L)) AlarmSender.sendAlarm(message, time);
			}

		} catch (Exception e) {
			// Failures while writing the log or the alarm are only logged, and the report is still
			// returned.
			log.error(e.getMessage(), e);
		} finally {
			ServerUtils.closeConnection(trashCon);
		}

		return report.toString();
	}
}
