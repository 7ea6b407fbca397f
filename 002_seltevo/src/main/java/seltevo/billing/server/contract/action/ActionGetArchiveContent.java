/*
 * Reads the contents of a named file in a given folder through ContractRemover and writes them
 * line by line under an "archive" element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetArchiveContent extends ActionBase {
	@Override
	public void doAction() throws java.sql.SQLException, BGException {
		String file = getParameter( "file" );
		String folder = getParameter( "folder" );
		// Both parameters must be present and non-empty; otherwise the action writes nothing and
		// raises no error.
		if( file != null && folder != null && file.length() > 0 && folder.length() > 0 ) {
			ContractRemover cr = new ContractRemover( setup, con, folder );
			String archive = cr.getArchiveContent( file );
			Element archiveEl = createElement( rootNode, "archive" );
			stringToLines( archiveEl, archive );
		}
	}
}
