/*
 * Reads and writes the user_dispatch_reference and user_dispatch tables over one connection passed
 * in by the caller. Each dispatch row's type column is looked up as a reference id. The
 * reference's class name is instantiated as the concrete UserDispatch, filled from the row and
 * given its parsed params. updateUserDispatch goes the other way: it serialises params, inserts or
 * updates, and picks up a new id. Most methods print failures and return what they had built, so
 * callers get an empty list or null rather than an exception.
 */
package seltevo.billing.server.mail.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class DispatchManager {
	public static final String editorURL="webexecuter?mid=contract&module=contract&action=Subscription";
	private Connection con;

	public DispatchManager(Connection con) {
		this.con=con;
	}

	/**
	 * mids is split on commas and each trimmed piece gets its own placeholder, e.g. "3, 7" builds
	 * IN ( ?, ? ) bound to "3" and "7". Rows come back ordered by mid.
	 */
	public Vector<DispatchReference> getReferences(String mids) {
		Vector<DispatchReference> result=new Vector<DispatchReference>();
		PreparedStatement ps=null;
		String query=null;
		try {
			// mids is a comma-separated list, each value is bound as a parameter
			String[] midList=mids.split(",");
			StringBuilder placeholders=new StringBuilder();
			for (int i=0; i<midList.length; i++) {
				if (i>0) {
					placeholders.append(", ");
				}
				placeholders.append('?');
			}
			query=(new StringBuilder("SELECT * FROM user_dispatch_reference WHERE mid IN ( "))
				.append(placeholders)
				.append(" ) ORDER BY mid")
				.toString();
			ps=con.prepareStatement(query);
			for (int i=0; i<midList.length; i++) {
				ps.setString(i+1, midList[i].trim());
			}
			ResultSet rs=ps.executeQuery();
			while (rs.next()) {
				DispatchReference dr=new DispatchReference();
				result.add(dr);
				loadDispatchReference(rs, dr);
			}
			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Removes every reference row of the given module id; errors are only printed.
	 */
	public void deleteReferences(int mid) {
		try {
			String query="DELETE FROM user_dispatch_reference WHERE mid=?";
			PreparedStatement ps=con.prepareStatement(query);
			ps.setInt(1, mid);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when no row has this id or the query fails.
	 */
	public DispatchReference getReference(int id) {
		DispatchReference result=null;
		PreparedStatement ps=null;
		String query=null;
		try {
			query="SELECT * FROM user_dispatch_reference WHERE id=?";
			ps=con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs=ps.executeQuery();
			if (rs.next()) {
				result=new DispatchReference();
				loadDispatchReference(rs, result);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Copies the current row's columns into dr; the caller must already have moved the cursor onto
	 * a row.
	 */
	private void loadDispatchReference(ResultSet rs, DispatchReference dr)
			throws SQLException {
		dr.setID(rs.getInt("id"));
		dr.setModuleID(rs.getInt("mid"));
		dr.setModule(rs.getString("module"));
		dr.setClassName(rs.getString("class_name"));
		dr.setWebAction(rs.getString("web_action"));
		dr.setTitle(rs.getString("title"));
	}

	/**
	 * Rows for which getDispatch returns null are left out, so the list can be shorter than the
	 * row count.
	 */
	public Vector<UserDispatch> getUserDispatches(int cid) {
		Vector<UserDispatch> result=new Vector<UserDispatch>();
		PreparedStatement ps=null;
		String query=null;
		try {
			query="SELECT * FROM user_dispatch WHERE cid=? ORDER BY title";
			ps=con.prepareStatement(query);
			ps.setInt(1, cid);
			ResultSet rs=ps.executeQuery();
			while (rs.next()) {
				UserDispatch disp=getDispatch(rs);
				if (disp!=null) {
					result.add(disp);
				}
			}
			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Returns only active-status dispatches whose contract is not deleted and whose date range
	 * covers the database's current date; an open end date counts as covering it.
	 */
	public List<UserDispatch> getActrveDispatches() {
		List<UserDispatch> result=new ArrayList<UserDispatch>();
		PreparedStatement ps=null;
		String query=null;
		try {
			query="SELECT user_dispatch.*"+
				" FROM user_dispatch "+
				" INNER JOIN contract ON user_dispatch.cid=contract.id "+
				" AND contract.date1<=CURDATE() AND (contract.date2 IS NULL OR contract.date2>=CURDATE()) "+
				" AND contract.del=0 "+
				" WHERE user_dispatch.status=?";
			ps=con.prepareStatement(query);
			ps.setInt(1, UserDispatch.STATUS_ACTIVE);
			ResultSet rs=ps.executeQuery();
			while (rs.next()) {
				UserDispatch disp=getDispatch(rs);
				if (disp!=null) {
					result.add(disp);
				}
			}
			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Returns null when there is no such row, the query fails, or the dispatch cannot be built.
	 */
	public UserDispatch getUserDispatch(int id) {
		UserDispatch result=null;
		PreparedStatement ps=null;
		String query=null;
		try {
			query="SELECT * FROM user_dispatch WHERE id=?";
			ps=con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs=ps.executeQuery();
			if (rs.next()) {
				result=getDispatch(rs);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			ServerUtils.closeStatement(ps);
		}
		return result;
	}

	/**
	 * Creates a dispatch from the current row; dispatches with an unknown
	 * reference type are deleted.
	 */
	private UserDispatch getDispatch(ResultSet rs) {
		UserDispatch result=null;
		try {
			// The type column holds a reference id, so a missing reference means the type is
			// unknown. The delete below then removes every dispatch of that type, not only this
			// row, and null is returned.
			int type=rs.getInt("type");
			DispatchReference ref=getReference(type);
			if (ref==null) {
				System.err.println((new StringBuilder("Dispatch ref "))
					.append(type).append(" not found!!").toString());
				String query="DELETE FROM user_dispatch WHERE type=?";
				PreparedStatement psDelete=con.prepareStatement(query);
				psDelete.setInt(1, type);
				psDelete.executeUpdate();
			}
			else {
				// The reference's class is created reflectively as a UserDispatch. takeParams runs
				// last because it parses the params string that loadDispatch has just set.
				result=Utils.newInstance(ref.getClassName(), UserDispatch.class);
				if (result==null) {
					System.err.println((new StringBuilder("Dispatch class="))
						.append(ref.getClassName())
						.append(" not found!").toString());
				}
				else {
					loadDispatch(rs, result);
					result.setDispatchReference(ref);
					result.takeParams();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * The id "new" selects an insert and then stores the generated id on userDispatch. Any other
	 * id updates that row, bound as a string to the seventh parameter. Null arguments only print a
	 * message.
	 */
	public void updateUserDispatch(String id, UserDispatch userDispatch) {
		PreparedStatement ps=null;
		String query=null;
		if (id==null || userDispatch==null) {
			System.err.println("Params error DispatchManager::updateUserDispatch()");
		}
		else {
			try {
				// Must run before params is bound so the stored column matches the current
				// key/value map.
				userDispatch.serialiseParams();
				if (id.equals("new")) {
					query="INSERT INTO user_dispatch ( cid, mails, type, params, title, status ) VALUES (?, ?, ?, ?, ?, ?)";
					ps=con.prepareStatement(query);
				}
				else {
					query="UPDATE user_dispatch SET cid=?, mails=?, type=?, params=?, title=?, status=? WHERE id=?";
					ps=con.prepareStatement(query);
					ps.setString(7, id);
				}
				ps.setInt(1, userDispatch.getContractID());
				ps.setString(2, userDispatch.getMailList());
				ps.setInt(3, userDispatch.getDispatchType());
				ps.setString(4, userDispatch.getParams());
				ps.setString(5, userDispatch.getTitle());
				ps.setInt(6, userDispatch.getStatus());
				ps.executeUpdate();
				if (id.equals("new")) {
					// Read on the same connection directly after the insert.
					userDispatch.setID(ServerUtils.lastInsertId(con));
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				ServerUtils.closeStatement(ps);
			}
		}
	}

	public void deleteDispatch(int id) {
		PreparedStatement ps=null;
		String query=null;
		try {
			query="DELETE FROM user_dispatch WHERE id=?";
			ps=con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			ServerUtils.closeStatement(ps);
		}
	}

	private void loadDispatch(ResultSet rs, UserDispatch result)
			throws SQLException {
		result.setID(rs.getInt("id"));
		result.setContractID(rs.getInt("cid"));
		result.setMailList(rs.getString("mails"));
		result.setDispatchType(rs.getInt("type"));
		result.setParams(rs.getString("params"));
		result.setTitle(rs.getString("title"));
		result.setStatus(rs.getInt("status"));
	}

	/**
	 * Sets status 0, the value of STATUS_LOCKED, on each listed dispatch one row at a time through
	 * a single reused statement. The objects' own status fields are left unchanged.
	 */
	public void lockDispatches(List<UserDispatch> dispatches) {
		try {
			PreparedStatement ps=con.prepareStatement(
				"UPDATE user_dispatch SET status=0 WHERE id=?");
			for (UserDispatch d : dispatches) {
				ps.setInt(1, d.getID());
				ps.executeUpdate();
			}
			ps.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
