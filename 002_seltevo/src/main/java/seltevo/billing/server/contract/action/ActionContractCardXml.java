package seltevo.billing.server.contract.action;

import java.sql.SQLException;

import seltevo.billing.common.BGException;

/**
 * The contract card's data as plain XML (the card without its stylesheet).
 */
public class ActionContractCardXml extends ActionContractCard
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		super.doAction();
		rootNode.removeAttribute( "xslt" );
	}
}
