/*
 * Sets a contract's password, either from the "value" parameter or, when "set_pswd" is not blank,
 * from a password generated with the configured auto length and character set. A row is logged
 * only when the update reports success. A negative cid throws an argument exception.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.util.PswdGen;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateContractPassword extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);
        String value = getParameter("value", "");

        if (notBlankString(getParameter("set_pswd")))
        {
            // The generated password replaces any value sent in the request.
            value = PswdGen.generatePassword(setup.getPasswordLengthAuto(), setup.getPasswordChars());
        }

        if (cid >= 0)
        {
            // updatePassword gets the same value for both arguments, and the log row with the user
            // and contract is written only when it returns true.
            if (updatePassword(value, value))
            {
                String query = "INSERT INTO log_contract_pswd VALUES ( now(), ?, ? )";
                PreparedStatement ps = con.prepareStatement(query);
                try
                {
                    ps.setInt(1, userID);
                    ps.setInt(2, cid);
                    ps.executeUpdate();
                }
                finally
                {
                    // Closing in finally releases the statement even when the insert throws.
                    ps.close();
                }
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }


}
