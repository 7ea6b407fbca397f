package seltevo.billing.server.contract.action;

/**
 * History of the contract's face (log_contract_face), see ActionContractMode.
 */
public class ActionContractFace
    extends ActionContractMode
{
    @Override
    protected String getTableName()
    {
        return "log_contract_face";
    }
}
