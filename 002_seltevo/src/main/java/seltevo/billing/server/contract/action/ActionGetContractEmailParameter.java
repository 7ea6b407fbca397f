/*
 * Lists each address from the current contract's email parameters under an "emails" element, one
 * item per address.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetContractEmailParameter extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
		Element emails = createElement( this.rootNode, "emails" );
		ContractParameterManager cpm = new ContractParameterManager( this.con );

		for (String parameterValue : cpm.getEmailParameterByContractId( this.cid ))
		{
			// One value can hold several addresses on separate lines, so "a\nb" gives two items;
			// an empty line between addresses gives an item with an empty title.
			for (String email : parameterValue.split("\n"))
			{
				Element item = createElement( emails, "item" );
				item.setAttribute( "title", email );
			}
		}
	}
}
