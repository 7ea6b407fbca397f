/*
 * Deletes a payment by id, queues a PaymentDeletedEvent and recomputes the contract balance from
 * the payment date. The payment is loaded before deletion because its date, contract id and the
 * object itself are needed afterwards.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentDeletedEvent;

import java.sql.SQLException;

public class ActionDeleteContractPayment extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );

        PaymentManager manager = new PaymentManager(con);

        Payment payment = manager.getPaymentByID( id );
        // An unknown id, including the default -1, leaves everything unchanged.
        if( payment != null )
        {
            // Here the action name goes to checkDatesByClosedDate itself instead of a separate
            // isDateCheckingEnabled call; a false result aborts before the delete.
            if( !checkDatesByClosedDate( "ActionDeleteContractPayment", payment.getPaymentDate(), null ) )
            {
                throw new BGException( "Дата расхода расположена в границах закрытого периода!" );
            }       
            manager.deletePayment( id );
            // The event gets the payment object loaded before the delete, together with the acting
            // userID.
            EventProcessor.getProcessor().addEvent( new PaymentDeletedEvent(userID, payment) );
            new BalanceUtils(con).updateBalance( payment.getPaymentDate(), payment.getContractID() );
        }
    }
}
