package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * History of the contract's balance mode (log_contract_mode) with the mode (1 - debit, 0 - credit)
 * and the face (0 - person, 1 - company) in force; ActionContractFace lists the face's history.
 */
public class ActionContractMode
    extends ActionContractModeFaceBase
{
    @Override
    protected void setExtraParams( final Element table )
        throws SQLException
    {
        Contract contract = new ContractManager( con ).getContractByID( cid );
        table.setAttribute( "mode", String.valueOf( contract.getBalanceMode() ) );
        table.setAttribute( "face", String.valueOf( contract.getFc() ) );
    }

    @Override
    protected String getTableName()
    {
        return "log_contract_mode";
    }
}
