/*
 * Reports the amount available to the current contract in the "amount" attribute of a "free"
 * element. The contract must exist. Balance mode 0 uses the saldo and any other mode uses the
 * balance, both as of now and formatted with Utils.formatBigDecimalSumm.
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

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetContractFreeSumma extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
		if( this.cid <= 0 )
			throw new BGIllegalArgumentException();

		ContractManager contractManager = new ContractManager( con );
		Contract contract = contractManager.getContractByID( this.cid );
		if( contract == null )
			throw new BGException( "Договор с кодом " + this.cid + " не найден!" );

		BalanceUtils bu = new BalanceUtils( this.con );

		Element row = createElement( this.rootNode, "free" );

        // No setting overrides this choice, so mode 0 always yields the saldo here.
        if( contract.getBalanceMode() == 0 ) {
            row.setAttribute( "amount", Utils.formatBigDecimalSumm( bu.getSaldo( new Date(), contract.getID() )));
        } else {
            row.setAttribute( "amount", Utils.formatBigDecimalSumm( bu.getBalance(new Date(), contract.getID())) );
        }
	}
}
