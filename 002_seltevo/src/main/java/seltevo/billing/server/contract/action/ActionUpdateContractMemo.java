/*
 * Builds a memo for contract cid from request fields and the acting user, then hands it to
 * ContractMemoManager.updateMemo to be stored.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;

/**
 * Обновление служебной заметки
 *
 */
public class ActionUpdateContractMemo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        ContractMemo memo = new ContractMemo();

        // Without an id parameter, the memo carries id -1.
        memo.setId(getIntParameter("id", -1));
        memo.setUserId(userID);
        memo.setContractId(cid);
        memo.setSubject(getParameter("subject", ""));
        memo.setComment(getParameter("comment", ""));
        // Only the text "true", in any letter case, makes the memo visible. A missing or different
        // value gives false.
        memo.setVisibled(Boolean.parseBoolean(getParameter("visibled", "false")));

        ContractMemoManager manager = new ContractMemoManager(con);
        manager.updateMemo(memo);
    }
}
