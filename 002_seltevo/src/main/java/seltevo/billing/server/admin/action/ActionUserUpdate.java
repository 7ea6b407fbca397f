/*
 * Adds a user when the id parameter is the literal "new"; otherwise edits the user with that id. A
 * case-insensitive login check runs first and throws BGException on a clash; only then does one
 * INSERT or UPDATE run on con. An update runs only when the caller's userID string is "1" or the
 * edited id equals userID. The password column is rewritten only when user_pswd is sent.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Добавление и редактирование пользователей.
 */
public class ActionUserUpdate extends ActionBase {

	public void doAction() throws SQLException, BGException {
	    String id = getParameter("id");
	    String login = getParameter("login");
	    String name = getParameter("name");
	    String descr = getParameter("descr");
	    String pswd = getParameter("user_pswd");
	    // user_pswd is left out of this check because it is optional; an edit without it keeps the
	    // stored password.
	    if (id == null || login == null || name == null || descr == null)
	      throw new BGException("Недостаточно параметров для выполнения запроса");
	    String query = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    boolean fl = false;
	    // проверяем только на добавление новой записи или при редактировании
	    // логина пользователя при
	    // совпадении с другим логином при любых добавлениях или редактировании
	    query = "SELECT count(*) FROM user WHERE upper(login)=?";
	    // An edit excludes its own row, so user 5 renaming "Admin" to "ADMIN" counts 0 and passes,
	    // while a new user "admin" counts 1 and is refused.
	    if (!"new".equals(id)) query += "and id<>?";
	    ps = con.prepareStatement(query);
	    ps.setString(1, login.toUpperCase());
	    if (!"new".equals(id)) ps.setString(2, id);
	    rs = ps.executeQuery();
	    // count(*) gives a single row, and fl becomes true when any other upper-cased login
	    // matches.
	    while (rs.next()) {
	      if (rs.getInt(1) > 0) {
	        fl = true;
	      }
	    }
	    rs.close();
	    ps.close();
	    // если такой пользователь существует
	    if (fl) throw new BGException("Пользователь \"" + login + "\" - уже существует!");
	    // если добавляется новый пользователь
	    if ("new".equals(id)) {
	      query = "INSERT INTO user ( login, name, descr, pswd, dt ) VALUES ( ?, ?, ?, ?, now() )";
	      ps = con.prepareStatement(query);
	      ps.setString(1, login);
	      ps.setString(2, name);
	      ps.setString(3, descr);
	      ps.setString(4, pswd);
	      ps.executeUpdate();
	      ps.close();
	    } else if (("1".equals(this.userID.toString()) || id.equals(this.userID)) && pswd != null) {
	      query = "UPDATE user set login=?, name=?, descr=?, pswd=? WHERE id=?";
	      ps = con.prepareStatement(query);
	      ps.setString(1, login);
	      ps.setString(2, name);
	      ps.setString(3, descr);
	      ps.setString(4, pswd);
	      ps.setString(5, id);
	      ps.executeUpdate();
	      ps.close();
	    } else if ("1".equals(this.userID.toString()) || id.equals(this.userID)) {
    	  query = "UPDATE user set login=?, name=?, descr=? WHERE id=?";
    	  ps = con.prepareStatement(query);
          ps.setString(1, login);
          ps.setString(2, name);
          ps.setString(3, descr);
          ps.setString(4, id);
          ps.executeUpdate();
          ps.close();
        }
	}
}
