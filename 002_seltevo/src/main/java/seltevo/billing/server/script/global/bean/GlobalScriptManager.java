/*
 * Reads and writes rows of the global_script table on a connection the caller owns and this class
 * never closes. It also runs a stored script through GlobalScriptMachine. The read methods print
 * and swallow SQL errors and return an empty list or null. updateScript and deleteScript instead
 * rethrow errors as runtime exceptions.
 */
package seltevo.billing.server.script.global.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Класс для управлением над хранилищем скриптов, а так же для исполнения
 * скриптов
 * 
 */

public class GlobalScriptManager {

	/**
	 * The table name is set to global_script by the constructor. It is protected, so subclasses
	 * can point the queries at another table.
	 */
	protected String tableName = "";
	private Connection con;

	public GlobalScriptManager(Connection con) {
		this.con = con;
		tableName = "global_script";
	}

	/**
	 * Выполнение скрипта по ид
	 * 
	 * @param scriptId
	 * @return отчёт о выполнении скрипта
	 */
	public Object executeGlobalScript(int scriptId) {
		GlobalScript gs = getScriptByID(scriptId);
		GlobalScriptMachine gsm = new GlobalScriptMachine(new ScriptInstance(gs));

		// The run uses the global setup and its own pooled connections, not this manager's. It
		// always writes a run log, so the result is the report text or null.
		return gsm.runScript(Setup.getSetup(), true);
	}

	/**
	 * Список скриптов
	 * 
	 * @return список скриптов, упорядоченный по названию
	 */
	public List<GlobalScript> getScripts() {
		List<GlobalScript> result = new ArrayList<GlobalScript>();
		PreparedStatement ps = null;
		try {
			String query = new StringBuilder().append("SELECT * FROM ").append(tableName).append(" ORDER BY title")
					.toString();
			ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				GlobalScript f = new GlobalScript();
				loadScriptFromRS(rs, f);
				result.add(f);
			}
			rs.close();
			ps.close();
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Загрузка инфы о скрипте по ид
	 * 
	 * @param id
	 * @return скрипт или null, если не найден
	 */
	public GlobalScript getScriptByID(int id) {
		GlobalScript result = null;
		PreparedStatement ps = null;
		try {
			String query = new StringBuilder().append("SELECT * FROM ").append(tableName).append(" WHERE id=?")
					.toString();
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();

			// Only the first matching row is read; if there is none, the result stays null.
			if (rs.next()) {
				result = new GlobalScript();
				loadScriptFromRS(rs, result);
			}
			ps.close();
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Обновление информации по скрипту или создание нового, если ид
	 * указано "new"
	 * 
	 * @param id
	 * @param gs
	 */
	public void updateScript(String id, GlobalScript gs) {
		PreparedStatement ps = null;
		try {
			String query = null;
			// The literal id "new" means insert. The database assigns the id, which is read back
			// from the generated keys.
			if (id.equals("new")) {
				query = new StringBuilder().append("INSERT INTO ").append(tableName)
						.append(" (title, script, user_id) ").append(" VALUES (?, ?, ?)").toString();
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			} else {
				query = new StringBuilder().append("UPDATE ").append(tableName)
						.append(" SET title=?, script=?, user_id=? ").append("WHERE id=?").toString();
				ps = con.prepareStatement(query);
				// The update binds the id as parameter 4; the shared bindings below fill
				// parameters 1 to 3 for both queries.
				ps.setInt(4, Utils.parseInt(id, 0));
			}

			ps.setString(1, gs.getTitle());
			ps.setString(2, gs.getScript());
			ps.setInt(3, gs.getUserId());

			ps.executeUpdate();

			if (id.equals("new")) {
				// The new id is taken from this statement's generated key before the statement is
				// closed.
				gs.setId(ServerUtils.lastInsertId(ps));
			} else {
				gs.setId(Utils.parseInt(id, 0));
			}

			// The row is reread to copy change_time, which this code never writes, back into gs. A
			// missing row aborts with an exception.
			GlobalScript saved = getScriptByID(gs.getId());
			if (saved == null) {
				throw new SQLException("Script not found: " + gs.getId());
			}
			gs.setTimeRevision(saved.getTimeRevision());
			ps.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Wrapping the error in a runtime exception turns a failed save into an error reply
			// for the caller.
			throw new RuntimeException(ex);
		} finally {
			ServerUtils.closeStatement(ps);
		}
	}

	/**
	 * Удаление скрипта по ид
	 * 
	 * @param id
	 */
	public void deleteScript(int id) {
		PreparedStatement ps = null;
		try {
			String query = new StringBuilder().append("DELETE FROM ").append(tableName).append(" WHERE id=?")
					.toString();
			ps = con.prepareStatement(query);

			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure is rethrown. Deleting an id that does not exist is not an error, because
			// the affected row count is not checked.
			throw new RuntimeException(ex);
		} finally {
			ServerUtils.closeStatement(ps);
		}
	}

	/**
	 * Загрузка информации по скрипту из resultSet
	 * 
	 * @param rs
	 * @param f
	 * @throws SQLException
	 */
	private void loadScriptFromRS(ResultSet rs, GlobalScript f) throws SQLException {
		f.setId(rs.getInt("id"));
		f.setScript(rs.getString("script"));
		f.setTitle(rs.getString("title"));
		f.setUserId(rs.getInt("user_id"));
		f.setTimeRevision(rs.getTimestamp("change_time"));
	}

	/**
	 * Получение свойств скрипта для отслеживания ревизий
	 * 
	 * @param id
	 */
	public Revision getRevisionProperties(int id) {
		PreparedStatement ps = null;
		try {
			// Reads only the three revision columns, not the script text.
			String query = new StringBuilder().append("SELECT id, user_id, change_time FROM ").append(tableName)
					.append(" WHERE id=?").toString();
			ps = con.prepareStatement(query);

			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				Revision result = new Revision();
				result.setId(rs.getInt("id"));
				result.setUserId(rs.getInt("user_id"));
				result.setTimeRevision(rs.getTimestamp("change_time"));
				// Returns before ps.close, relying on the finally block to close the statement.
				return result;
			}
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeStatement(ps);
		}
		// Reached for an unknown id and after any error.
		return null;
	}
}
