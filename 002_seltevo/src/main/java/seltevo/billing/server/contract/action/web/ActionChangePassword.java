/*
 * Changes the contract's password from the web cabinet when command=change. updatePassword
 * validates both entries and writes the new value. On success the status becomes "ok" and a row is
 * added to log_contract_pswd.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * смена пароля
 *          
 */
public class ActionChangePassword
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException
    {
        // Stays "n" unless the update succeeds, which covers both a missing command and a failed
        // check.
        dataMap.put( "status", "n" );

        String command = getParameter( "command", "" );

        if( "change".equals( command ) )
        {
            String pswd1 = getParameter( "pswd1" );
            String pswd2 = getParameter( "pswd2" );
            
            try
            {
                if( updatePassword( pswd1, pswd2 ) )
                {
                    dataMap.put( "status", "ok" );
                    
                    // The log row stores the current time, -1 in the first column, and the
                    // contract id.
                    PreparedStatement ps = con.prepareStatement( "INSERT INTO log_contract_pswd VALUES ( now(), ?, ? )" );
                    try
                    {
                        ps.setInt( 1, -1 );
                        ps.setInt( 2, cid );
                        ps.executeUpdate();
                    }
                    finally
                    {
                        ps.close();
                    }
                }
            }
            catch( BGException e )
            {
                // Validation and database errors from updatePassword arrive here as BGException
                // and are shown to the user. SQLException from the log insert is not caught and
                // propagates out of doAction.
                setWebErrorMessage( e.getMessage() );
            }
        }
    }
}
