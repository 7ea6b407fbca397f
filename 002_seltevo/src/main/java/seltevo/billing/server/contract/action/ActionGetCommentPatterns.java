/*
 * Returns the comment pattern assigned to a contract along with every available pattern. Two
 * queries run in order on the same connection. First the contract's title_pattern_id becomes the
 * selected value. Then each row of contract_comment_patterns is added after a fixed first item
 * with id 0.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetCommentPatterns extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
    	// cid is read from the request parameter, not from an inherited field.
    	int cid = getIntParameter( "cid", -1 );
		if( cid < 0 )
			throw new BGIllegalArgumentException();

    	Element contract = createElement( this.rootNode, "selected" );

    	String query = "SELECT title_pattern_id FROM contract WHERE id=?";

		PreparedStatement ps = this.con.prepareStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery();
		// If no contract has this id, selected is written without a value attribute.
		if( rs.next() )
			contract.setAttribute( "value", rs.getString( 1 ) );
		rs.close();
		ps.close();

    	Element patterns = createElement( this.rootNode, "patterns" );

    	// The id 0 item stands for no pattern and comes first, so a client can pick it even when
    	// the pattern table is empty.
    	Element item = createElement( patterns, "item" );
    	item.setAttribute( "id", "0" );
    	item.setAttribute( "title", "Без шаблона" );

    	query = "SELECT id, title FROM contract_comment_patterns";

		ps = this.con.prepareStatement( query );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			item = createElement( patterns, "item" );
			item.setAttribute( "id", rs.getString( 1 ) );
			item.setAttribute( "title", rs.getString( 2 ) );
		}
		rs.close();
		ps.close();
	}
}
