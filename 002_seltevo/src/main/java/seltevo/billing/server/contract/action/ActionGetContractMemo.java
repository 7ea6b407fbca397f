/*
 * Loads one contract memo by the request id and writes its subject, visibility flag and text under
 * a "comment" element, with one row element per text line.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionGetContractMemo extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException
	{
    	// A missing id is passed to getMemo as -1.
    	int id = getIntParameter( "id", -1 );

    	ContractMemoManager pImgManager = new ContractMemoManager( this.con );
    	ContractMemo comm = pImgManager.getMemo( id );

    	Element comment = createElement( this.rootNode, "comment" );
    	comment.setAttribute( "subject", comm.getSubject() );
    	comment.setAttribute( "visibled", String.valueOf( comm.isVisibled() ) );

    	// StringTokenizer skips empty tokens, so blank lines produce no row; "a\n\nb" gives two
    	// rows.
    	final StringTokenizer st = new StringTokenizer( comm.getComment(), "\n" );

    	while( st.hasMoreTokens() )
    		createTextNode( createElement( comment, "row" ), st.nextToken() );
	}
}
