/*
 * Lists the archive folders known to a ContractRemover built on the root path "/". Each folder
 * name is written as both the id and the title of one list item.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionArchiveFoldersList extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		Element foldersEl = createElement(rootNode, "folder_list");
		
		ContractRemover cr = new ContractRemover(setup,con, "/");
		for(String folder : cr.getFolders()){
			addListItem(foldersEl, folder, folder);
		}
	}

}
