package seltevo.billing.server.contract.status.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Срез балансов для монитора статуса: contract_status_balance_dump is written anew with each
 * contract's latest month of contract_balance up to the current one (0, 0 when it has none), so
 * the dump the monitor reads is new.
 */
public class ActionContractStatusBalanceDump extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Calendar now = new GregorianCalendar();
        // A month is counted as yy*12+mm-1, so DIV 12 gives back its year and MOD 12 + 1 its month.
        String query = "INSERT INTO contract_status_balance_dump (cid, yy, mm)" +
            " SELECT contract.id, IFNULL(MAX(balance.yy*12+balance.mm-1) DIV 12, 0), IFNULL(MAX(balance.yy*12+balance.mm-1) MOD 12 + 1, 0)" +
            " FROM contract LEFT JOIN contract_balance AS balance ON balance.cid=contract.id AND balance.yy*12+balance.mm<=?" +
            " GROUP BY contract.id";
        try (Statement st = con.createStatement(); PreparedStatement ps = con.prepareStatement(query))
        {
            st.executeUpdate("DELETE FROM contract_status_balance_dump");
            ps.setInt(1, now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1);
            ps.executeUpdate();
        }
    }
}
