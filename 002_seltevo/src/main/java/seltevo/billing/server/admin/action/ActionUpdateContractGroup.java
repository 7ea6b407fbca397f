/*
 * Renames a contract group and sets its enable flag by id, rejecting the request when title or id
 * is missing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * редактирование названия группы договоров
 */
public class ActionUpdateContractGroup extends ActionBase{
    @Override
    public void doAction() throws SQLException, BGException{
        String title = getParameter("title");
        // enable defaults to 0 when absent, so an update without it turns the flag off.
        int enable = getIntParameter("enable", 0);
        int id = getIntParameter("id", -1);
        // id 0 passes this check; only a missing or negative id is rejected.
        if(title==null || id<0){
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }
        String query = "UPDATE contract_group SET title=?, enable=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        // The finally block closes the statement even when the update throws.
        try {
            ps.setString(1, title);
            ps.setInt(2, enable);
            ps.setInt(3, id);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
