/*
 * Lists the amount owed by a contract and by its subcontracts as row elements under "table/data".
 * doAction checks that the current contract exists. It then calls addContract for the contract
 * itself, unless withsuper is false, and for each contract returned by getSubContracts.
 * addContract decides per contract whether saldo or balance is shown.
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

public class ActionGetContractDebtSums extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
		final boolean withSuper = getBooleanParameter("withsuper", true);

		// A cid of 0 or below is rejected before any lookup; an unknown id raises a BGException
		// naming that id.
		if( this.cid <= 0 )
			throw new BGIllegalArgumentException();

		ContractManager contractManager = new ContractManager( con );
		Contract contract = contractManager.getContractByID( this.cid );
		if( contract == null )
			throw new BGException( "Договор с кодом " + this.cid + " не найден!" );

		BalanceUtils bu = new BalanceUtils( this.con );

		Element table = createElement( this.rootNode, "table" );
		Element data = createElement( table, "data" );

		if (withSuper)
			addContract(bu, contract, data);

		for (Contract subContract : contractManager.getSubContracts( this.cid, 1 ))
			addContract(bu, subContract, data);
	}

	/**
	 * Writes one row per contract. The debt is the saldo only when balance mode is 0 and
	 * payment.show.balance.for.credit.contract is off; otherwise it is the balance. Either amount
	 * is taken as of now and formatted with Utils.formatBigDecimalSumm.
	 */
	private void addContract(BalanceUtils bu, Contract contract, Element data)
	{
		Element row = createElement( data, "row" );
		row.setAttribute( "cid", String.valueOf( contract.getID() ) );
		row.setAttribute( "title", contract.getTitle() );
		row.setAttribute( "comment", contract.getComment() );

		// The setting is read again for each row.
		boolean balanceForCredit = this.setup.getBoolean("payment.show.balance.for.credit.contract", false);
		if (contract.getBalanceMode() == 0 && !balanceForCredit)
			row.setAttribute( "debt", Utils.formatBigDecimalSumm(bu.getSaldo(new Date(), contract.getID())) );
		else
			row.setAttribute( "debt", Utils.formatBigDecimalSumm(bu.getBalance(new Date(), contract.getID())) );
	}
}
