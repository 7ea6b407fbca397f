/*
 * Produces comment text for the current contract from a chosen comment pattern and returns it in
 * the value attribute of a "comment" element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetCommentPatternValue extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
		final int patid = getIntParameter( "patid", -1 );
		// patid comes from the request, while cid is a field not declared in this class; a
		// negative value in either rejects the call.
		if( patid < 0 || this.cid < 0 )
			throw new BGIllegalArgumentException();

		Element comment = createElement( this.rootNode, "comment" );
		CommentPatternManager cpm = new CommentPatternManager( this.con );
		comment.setAttribute( "value", cpm.transformValueToComment( patid, this.cid ) );
	}
}
