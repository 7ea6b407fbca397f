/*
 * Updates a contract's title, comment and title pattern id from request parameters. A non-blank
 * title is first checked for duplicates by ContractManager, which aborts the action if the check
 * fails. The loaded contract is then changed and saved through that same manager.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateContractTitleAndComment extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int cid = getIntParameter("cid", -1);
		String title = getParameter("title");
		String comment = getParameter("comment");
		String patid = getParameter("patid");

		// Any cid of zero or below, including the -1 default when cid is absent, goes to the
		// illegal-argument branch.
		if (cid > 0)
		{
			ContractManager contractManager = new ContractManager(con);			
			// The duplicate check runs before the contract is loaded, so a clashing title aborts
			// with nothing changed. A blank but non-null title skips the check and is still set
			// below.
			if (Utils.notBlankString(title) && !contractManager.checkContractTitleOnDublication(cid, title))
				throw new BGException("Договор уже существует!!!");			
			Contract contract = contractManager.getContractById(cid);
			// Each field is overwritten only when its parameter was sent, so an absent parameter
			// keeps the stored value.
			if (title != null)
				contract.setTitle(title);
			if (comment != null)
				contract.setComment(comment);
			if (patid != null)
				contract.setTitlePatternId(Utils.parseInt(patid, 0));
			contractManager.updateContract(contract);			
		}
		else
		{
			throw new BGIllegalArgumentException();
		}
	}
}
