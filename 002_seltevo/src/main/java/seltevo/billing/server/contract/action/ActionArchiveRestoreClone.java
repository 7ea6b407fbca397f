package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

/**
 * Restores a clone of a contract from an archive file in the given folder through
 * ContractRemover.restoreContractClone.
 */
public class ActionArchiveRestoreClone extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		String file = getParameter("file");
		String folder = getParameter("folder");
		
		// If file or folder is missing, nothing happens and no error is raised.
		if(file != null && folder != null){
			String err = new ContractRemover(setup,con, folder).restoreContractClone(file);
			// A non-null result is an error message, and it is raised as a BGException.
			if(err != null){
				throw new BGException(err);
			}
		}
	}
}
