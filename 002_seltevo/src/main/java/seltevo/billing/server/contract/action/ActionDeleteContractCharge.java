/*
 * Deletes one charge chosen by the id parameter, then recomputes the contract balance from the
 * charge date. The charge is loaded first because its date and contract id are needed both for the
 * closed-period check and for the balance update after the row is gone.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Charge;
import seltevo.billing.server.contract.bean.ChargeManager;

import java.sql.SQLException;

public class ActionDeleteContractCharge extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        ChargeManager manager = new ChargeManager(con);
        
        Charge charge = manager.getChargeByID( id );
        // An unknown id, including the default -1, is ignored silently.
        if( charge != null )
        {
            // The check runs only when date checking is switched on for this action. A charge
            // dated inside a closed period aborts with BGException before anything is deleted.
            if( isDateCheckingEnabled( "ActionDeleteContractCharge" ) && !checkDatesByClosedDate( charge.getChargeDate(), null ) )
            {
                throw new BGException( "Дата расхода расположена в границах закрытого периода!" );
            }
            manager.deleteCharge( id );
            new BalanceUtils(con).updateBalance( charge.getChargeDate(), charge.getContractID() );
        }
    }
}
