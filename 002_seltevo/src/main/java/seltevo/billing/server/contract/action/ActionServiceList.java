/*
 * Builds the data for editing a directory-type contract parameter. It sends the full directory as
 * "serviceList" and selects the type-2 parameters: those in the contract's parameter group, or all
 * of them when the contract has no group. For each one it returns the stored val2 whose val1 is
 * that parameter's id, taken from contract_parameter_type_4 for the given cid and pid, or "0" when
 * nothing is stored.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Подгрузка списка сервисов.
 */

public class ActionServiceList extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
        // This local cid, read from the request, hides the inherited cid field.
        int cid = getIntParameter("cid", -1);
        int pid = getIntParameter("pid", -1);
        
        if (cid < 0 || pid < 0)
            return;

        String query = "SELECT id, title FROM contract_parameter_type_4_directory ORDER BY title";
        buildListItem(query, "serviceList");
        
        // Stays 0 when the contract row is missing, which selects the unrestricted branch below.
        int pgid = 0;

        query = "SELECT pgid FROM contract WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
            pgid = rs.getInt(1);

        rs.close();
        ps.close();

        Vector<Integer> parameterGroupId = new Vector<Integer>();
        Vector<String> parameterGroupTitle = new Vector<String>();

        if (pgid > 0)
        {
            // Joins the group's members to their definitions and keeps only pt=2, ordered by sort.
            query =
                    "SELECT id, title FROM contract_parameter_group as t1, contract_parameters_pref as t2 "
                    + "WHERE t1.gid=? AND t1.pid=t2.id AND t2.pt=2 ORDER BY sort";
            ps = con.prepareStatement(query);
            ps.setInt(1, pgid);
            rs = ps.executeQuery();

            while (rs.next())
            {
                parameterGroupId.addElement(new Integer(rs.getInt(1)));
                parameterGroupTitle.addElement(rs.getString(2));
            }
            rs.close();
            ps.close();
        }
        else
        {
            // With no group, every parameter definition with pt=2 is listed.
            query =
                    "SELECT id, title FROM contract_parameters_pref WHERE pt=2 ORDER BY sort";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();

            while (rs.next())
            {
                parameterGroupId.addElement(new Integer(rs.getInt(1)));
                parameterGroupTitle.addElement(rs.getString(2));
            }
            rs.close();
            ps.close();
        }

        // Maps val1, a parameter id, to its stored val2.
        Hashtable<Integer, String> dataTypeVal = new Hashtable<Integer, String>();
        query =
                "SELECT val1, val2 FROM contract_parameter_type_4 WHERE cid=? AND pid=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, pid);
        rs = ps.executeQuery();
        while (rs.next())
            dataTypeVal.put(new Integer(rs.getInt(1)), rs.getString(2));

        rs.close();
        ps.close();

        Element parameters = createElement(rootNode, "parameterList");

        for (int i = 0; i < parameterGroupId.size(); i++)
        {
            Integer id = parameterGroupId.elementAt(i);
            // Default for parameters without a stored value. Example: stored {5: "12"} and
            // parameters 5 and 8 give sid "12" and "0".
            String value = "0";
            if (dataTypeVal == null || dataTypeVal.containsKey(id))
                value = dataTypeVal.get(id);

            Element parameter = createElement(parameters, "parameter");

            parameter.setAttribute("id", id.toString());
            parameter.setAttribute("sid", value);
            parameter.setAttribute("title", parameterGroupTitle.elementAt(i));
        }
    }
}
