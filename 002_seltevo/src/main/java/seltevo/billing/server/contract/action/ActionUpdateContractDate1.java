/*
 * Changes a contract's start date. It loads the contract by the id parameter, and when date
 * checking is enabled for this action it refuses a date that falls in a closed period. Otherwise
 * it saves the contract with the new start date.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Date;

/**
 * Изменение даты начала действия договора
 *
 */
public class ActionUpdateContractDate1 extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("id", -1);

        Date value = getDateParameter("value");
        
        ContractManager contractManager = new ContractManager(con);
        
        //загрузка контракта
        Contract contract = contractManager.getContractByID(cid);
        
        // An unknown id, including the default -1 when id is absent, ends with an error before
        // anything is updated.
        if (contract==null)
        {
        	throw new BGException("Договор не существует!");
        }
                
        if (isDateCheckingEnabled("ActionUpdateContractDate1"))
        {            
            // Both the current and the requested start date are given to the closed-period check.
            Date olddate1 = contract.getDateFrom();              

            if (!checkDatesByClosedDate(olddate1, value))
            	throw new BGException("Устанавливаемая дата входит в границы закрытого периода!");
        }

        contract.setDateFrom( value );

        contractManager.updateContract(contract);
    }
}
