/*
 * Looks up a contract by title and, when a password parameter is present, reports its id, title,
 * comment, groups, current balance and whether the given password equals the stored one.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

public class ActionFindContractByTitle extends ActionBase {

	@Override
	public void doAction() throws java.sql.SQLException, BGException {
		String title = getParameter( "title" );
		String password = getParameter( "password" );

		ContractManager contractManager = new ContractManager( con );
		Contract contract = contractManager.getContractByTitle( title );
		// When the password parameter is absent or the title matches no contract, nothing is
		// written, so the caller gets no contract element.
		if( contract != null && password != null ) {
			Element contractElement = createElement( rootNode, "contract" );
			contractElement.setAttribute( "id", String.valueOf( contract.getID() ) );
			contractElement.setAttribute( "title", contract.getTitle() );
			contractElement.setAttribute( "comment", contract.getComment() );
			contractElement.setAttribute( "group", String.valueOf( contract.getGroups() ) );
			contractElement.setAttribute( "balance", String.valueOf( new BalanceUtils( con ).getBalance( new Date(),
					contract.getID() ) ) );
			// The check result is returned as "true" or "false" rather than raising an error;
			// equals compares exactly, including case.
			contractElement.setAttribute( "password", String.valueOf( contract.getPswd().equals( password ) ) );
		}
	}
}
