/*
 * Clears the given group bits from the gr bitmask of each contract. The groups parameter is a list
 * of bit positions parsed by Utils.stringToIntegerList, and an empty value is rejected.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeleteContractGroup extends ActionBase{

    @Override
    public void doAction() throws SQLException, BGException {

        String groups = getParameter("groups");

        if(Utils.isEmptyString(groups)){
            throw new BGIllegalArgumentException();
        }

        // The XOR only runs where the bit is set, so it always clears that bit; for example, bit 2
        // on gr=13 (1101) gives 9 (1001). One statement is reused for each group.
        PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0");

        for(Integer gr: Utils.stringToIntegerList(groups)){
            ps.setInt(1, gr);
            ps.setInt(2, gr);
            ps.executeUpdate();
        }

        ps.close();
    }
}
