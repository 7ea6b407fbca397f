/*
 * Fetches one contract script record by id and writes its script id, start and end dates and
 * comment to a "contract_script" element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetContractScript extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
    	int id = getIntParameter( "id", -1 );

    	// A missing or non-positive id, or an id with no record, produces no element and no error.
    	if(id > 0)
    	{
	    	ContractScriptManager csm = new ContractScriptManager( this.con );
	    	ContractScript cs = csm.getContractScriptByID( id );
	    	if(cs != null)
	    	{
	    		Element csEl = createElement( this.rootNode, "contract_script" );

	    		csEl.setAttribute( "script", String.valueOf( cs.getScriptID() ) );
	    		// Both dates use the same dd.MM.yyyy pattern, so a client can parse them with one
	    		// format.
	    		csEl.setAttribute( "date1", TimeUtils.format( cs.getDate1(), "dd.MM.yyyy" ) );
	    		csEl.setAttribute( "date2", TimeUtils.format( cs.getDate2(), "dd.MM.yyyy" ) );
	    		csEl.setAttribute( "comment", cs.getComment() );
	    	}
    	}
	}
}
