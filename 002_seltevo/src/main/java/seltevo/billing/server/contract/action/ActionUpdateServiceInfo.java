/*
 * Replaces one contract's service-type parameter rows in contract_parameter_type_4. All rows for
 * the cid and pid are deleted, then one row is inserted per valid pair in the value text. The
 * contract comment is regenerated afterwards. A negative id or a missing value makes the action do
 * nothing.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

/**
 * Обновить информацию о параметре типа услуга
 */
public class ActionUpdateServiceInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int pid = getIntParameter("pid", -1);
		int cid = getIntParameter("cid", -1);
		String value = getParameter("value");

		if (!(pid < 0 || cid < 0 || value == null))
		{
			String query = "DELETE FROM contract_parameter_type_4 WHERE cid=? AND pid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			ps.executeUpdate();
			ps.close();

			// The INSERT names no columns, so the four values follow the table's column order:
			// cid, pid, then the two numbers of each pair.
			query = "INSERT INTO contract_parameter_type_4 VALUES ( ?, ?, ?, ? )";
			ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			// value is a semicolon-separated list of pairs. "3=10;0=4;7" inserts only (3, 10):
			// "0=4" fails the positive check and "7" has no second part.
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				StringTokenizer st1 = new StringTokenizer(token, "=");

				if (st1.countTokens() == 2)
				{
					int val1 = Utils.parseInt(st1.nextToken(), -1);
				    int val2 = Utils.parseInt(st1.nextToken(), -1);
					if (val1 > 0 && val2 > 0)
					{
					    ps.setInt(3, val1);
					    ps.setInt(4, val2);
					    ps.executeUpdate();
					}
				}
			}
			// The comment update runs only after every pair has been inserted.
			ps.close();

	    	// передадим управление подсистеме шаблонов комментариев
    		(new CommentPatternManager( con )).updateContractComment( cid );
		}
	}
}
