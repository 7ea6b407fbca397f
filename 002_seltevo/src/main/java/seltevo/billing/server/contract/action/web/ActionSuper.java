/*
 * Switches which contract the web session treats as current, choosing between the general contract
 * and the subcontracts stored in the session, then redirects to the contract menu for the result.
 * An id above zero selects the matching contract and -1 goes back to the general one; any other
 * value leaves the selection as it was.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

public class ActionSuper extends ActionBase {
    public static final int ALL_CONTRACTS = 1;
    public static final int SUBCONTRACT_ONLY = 2;
    
    @Override
    public void doAction() throws SQLException, BGException {
	int id = getIntParameter("id", 0);
	HttpSession session = request.getSession();
	// In SUBCONTRACT_ONLY mode, a user logged in as a subcontract cannot move to another
	// subcontract or go back through -1; only an id equal to the general contract still matches.
	boolean showSubcontractOnly =
		setup.getInt("web.sub.contract.auth.mode", ALL_CONTRACTS) == SUBCONTRACT_ONLY;
    
	Contract asContract = (Contract) session.getAttribute("logged_as_cid");
	
	if (id > 0) {
	    Contract contract = (Contract) session.getAttribute("contract_general");
	    if (contract.getId() == id) {
		session.setAttribute("clientid", contract.getId());
		session.setAttribute("contract_current", contract);
	    } else if ((!asContract.isSub()) || (!showSubcontractOnly)) {
		for (Iterator i = ((List) session.getAttribute("contract_sublist")).iterator(); i.hasNext(); ) {
		    contract = (Contract) i.next();
		    if (contract.getId() == id) {
			session.setAttribute("clientid", contract.getId());
			session.setAttribute("contract_current", contract);
			break;
		    }
		}
	    }
	} else if (id == -1) {
	    if ((!asContract.isSub()) || (!showSubcontractOnly)) {
		Contract contract = (Contract) session.getAttribute("contract_general");
		session.setAttribute("clientid", contract.getId());
		session.setAttribute("contract_current", contract);
	    }
	}
	    
	try {
	    Contract contract = (Contract) session.getAttribute("contract_current");
	    // An IOException from the redirect is ignored, which leaves the response without a
	    // redirect.
	    response.sendRedirect("webexecuter?module=contract&action=menu&contractId=" + contract.getId());
	}
	catch (IOException e) {
	}
    }
}
