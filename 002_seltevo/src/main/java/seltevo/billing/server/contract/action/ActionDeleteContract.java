package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Vector;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Deletes a single contract through ContractRemover and refuses subcontracts.
 */
public class ActionDeleteContract extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        // This reads cid from the request and shadows the inherited cid, so the parameter decides
        // the target.
        int cid = getIntParameter("cid", -1);
        Contract contract = new ContractManager(con).getContractByID(cid);
        // Only contracts with superId 0 may be removed.
        if(contract.getSuperId() != 0)
        {
            throw new BGException( "Возможно удаление только независимого договора!" );
        }
        // save is true when the parameter is 0 or absent.
        boolean save = getIntParameter( "save", 0 ) == 0;
        String folder = getParameter( "folder", "/" );

        if( cid < 0 )
        {
            throw new BGIllegalArgumentException();
        }

        Vector<Integer> CID = new Vector<Integer>();
        CID.addElement( new Integer( cid ) );

        ContractRemover cr = new ContractRemover(setup, con, folder);
        String error = cr.removeContracts( CID, save );

        // A non-empty string from removeContracts is the failure report and is rethrown.
        if( error != null && error.length() > 0 )
        {
            throw new BGException( error );
        }   
    }
}
