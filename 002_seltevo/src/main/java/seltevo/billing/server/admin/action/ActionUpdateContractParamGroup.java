/*
 * Creates or renames a contract parameter group and then rewrites its member list. buf_pid and
 * buf_en are parallel comma-separated lists, and a parameter id is kept only where the matching en
 * entry is exactly "1". A gid of zero or less inserts a new group name and uses its generated key;
 * otherwise the existing title is updated. Either way the group's parameters are cleared and the
 * kept ids are added through ContractParameterGroupManager.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * обновление группы параметров
 */
public class ActionUpdateContractParamGroup extends ActionBase{
    @Override
    public void doAction() throws SQLException, BGException{
        String buf_en = getParameter("buf_en", null);
        String buf_pid = getParameter("buf_pid", null);
        int gid = getIntParameter("gid", -1);
        String name = getParameter("name", null);
        if(buf_en==null || buf_pid==null || name==null){
            throw new BGException("Недостаточно параметров для выполнения запроса");
        }
        List<Integer> pids = new ArrayList<Integer>();
        Vector<String> pid = parseString(buf_pid, ",");
        Vector<String> en = parseString(buf_en, ",");
        // Entries are paired by index. For example, pid entries [4, 7, 9] with en entries [1, 0,
        // 1] keep 4 and 9. The loop runs over pid's size, so en needs at least as many entries.
        for(int i=0; i<pid.size(); i++){
            if("1".equals(en.get(i))){
                pids.add(new Integer(pid.get(i)));
            }
        }
        // The generated key becomes gid, and the member rewrite below uses it, so a new group gets
        // its parameters in the same request.
        if(gid<=0){
            String query = "INSERT INTO contract_parameter_group_name(title) VALUES(?)";
            PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, name);
            ps.executeUpdate();
            gid = ServerUtils.lastInsertId(ps);
            ps.close();
        }else{
            String query = "UPDATE contract_parameter_group_name SET title=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, name);
            ps.setInt(2, gid);
            ps.executeUpdate();
            ps.close();
        }
        // Delete then add replaces the membership wholesale; an en list with no "1" leaves the
        // group empty.
        ContractParameterGroupManager groupManager = new ContractParameterGroupManager(con);
        groupManager.deleteAllParameterInGroup(gid);
        groupManager.addParameterInGroup(gid, pids);
    }
}
