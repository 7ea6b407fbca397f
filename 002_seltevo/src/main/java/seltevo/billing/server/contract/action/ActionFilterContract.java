/*
 * Builds a filtered list of contracts from request parameters and writes it as list items under a
 * "contracts" element, paged when the page size is positive, together with the total match count.
 * doAction builds one WHERE clause with positional placeholders. It runs that clause twice: once
 * for the rows and once for count(*). setValuesToPs binds the values for both statements.
 * Placeholders are appended in doAction in the same order setValuesToPs binds them, so a new
 * condition must go in at the matching position in both methods.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.bgsecure.bean.PermitionChecker;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionFilterContract extends ActionBase
{
	@Override
    public void doAction() throws java.sql.SQLException, BGException
	{
		Page page = getPage();

    	int id = getIntParameter( "id", -1 );
    	int del = getIntParameter( "del", 0 );
    	int firm = getIntParameter( "firm", 0 );
    	// type is filtered only when it is 0 or 1; the default -1 turns that condition off and
    	// also lets the root-group default below apply.
    	int type = getIntParameter( "type", -1 );
    	long filter = getLongParameter( "filter", -1 );
    	// show_sub defaults to 1, so subcontracts are shown unless a value of 0 or less is sent.
    	final boolean showSub = getIntParameter( "show_sub", 1 ) > 0;
    	boolean showClosed = getBooleanParameter("show_closed", false);
    	final String contractMask = getParameter("contractMask", null);
    	final String contractComment = getParameter("contractComment", null);

    	if (contractMask != null)
    	{
    		try
    		{
    			// Compiling only checks that the mask is a valid regular expression, so a syntax
    			// error becomes a user-facing BGException; the compiled pattern is discarded and
    			// the database applies the text with REGEXP.
    			Pattern.compile(contractMask);
    		}
    		catch (PatternSyntaxException e)
    		{
    			throw new BGException("Номер договора содержит недопустимые символы");
    		}
    	}
    	if (contractComment != null)
    	{
    		try
    		{
    			Pattern.compile(contractComment);
    		}
    		catch (PatternSyntaxException e)
    		{
    			throw new BGException("Комментарий содержит недопустимые символы");
    		}
    	}

    	Element contracts = createElement( this.rootNode, "contracts" );

    	StringBuilder sb = new StringBuilder( 150 );
    	// Starts as 1=1 so every later condition can be appended the same way as " AND ...",
    	// without tracking which one comes first.
    	StringBuilder where = new StringBuilder( "1=1" );

    	sb.append( "SELECT id, concat( title, ' [ ', comment, ' ]' ) FROM contract " );

    	PermitionChecker.PermitionEntry pc = PermitionChecker.getUserPermition( this.userID );
        // With a pair entry, only contracts whose type-8 parameter pid equals pairEntry.pid and
        // whose value equals pairEntry.cid are kept; these two values are bound first.
        if( pc != null && pc.pairEntry != null )
        {
            sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
            where.append( " AND par.pid=? AND par.val=?" );
        }

    	// gr&?=? keeps groups containing every bit of filter; for filter 6, gr 7 passes (7&6=6)
    	// and gr 4 does not (4&6=4).
    	if( filter > 0 )
        where.append( " AND gr&?=?" );

        // A contract counts as closed only when its date2 is before today's date, which is bound
        // later; a null date2 means open-ended.
        if( !showClosed )
            where.append( " AND (date2 IS NULL OR ?<=date2 ) " );

    	// The bound value is upper-cased in setValuesToPs, so the match ignores case; a blank mask
    	// adds no condition.
    	if( contractMask != null && contractMask.trim().length() > 0 )
    		where.append(" AND UPPER(title) REGEXP ?");

    	if( contractComment != null && contractComment.trim().length() > 0 )
    		where.append(" AND UPPER(comment) REGEXP ?");

    	if( id > 0 )
            where.append( " AND contract.id = ? " );

    	if( firm > 0 )
    		where.append( " AND pfid=?" );

    	if( type == 1 || type == 0 )
    		where.append( " AND fc=?" );

    	// если ничего не выбрано - по умолчанию - показываем корневые группы
        if( filter == 0 && contractMask == null && contractComment == null && firm == 0 && type == -1 )
        	where.append( " AND gr=0" );

        addContractGroupFilter( where );

        if( del == 0 )
        	where.append( " AND del=0" );

        if( !showSub )
    		where.append( " AND scid IN ( 0, -1 )" );

    	if( where.length() > 0 )
    	{
    		sb.append( " WHERE " );
    		sb.append( where );
    	}

    	sb.append( " ORDER BY title" );

    	// The LIMIT placeholders follow every WHERE placeholder, so they take the index that
    	// setValuesToPs returns.
    	if( page.getPageSize() > 0 )
        sb.append( " LIMIT ?, ?" );

       	int i = 1;

    	PreparedStatement ps = this.conSlave.prepareStatement( sb.toString() );
    	i = setValuesToPs(id, firm, type, filter, showClosed, contractMask, contractComment, pc, i, ps);

    	if( page.getPageSize() > 0 )
    	{
    		// Bound as offset first, then row count.
    		ps.setInt( i++, page.getPageFirstRecordNumber());
            ps.setInt( i++, page.getPageSize());
    	}

    	ResultSet rs = ps.executeQuery();

    	while( rs.next() )
    		addListItem( contracts, rs.getString( 1 ), rs.getString( 2 ) );

    	rs.close();
    	ps.close();

    	i = 1;
    	int records = 1;
        sb=new StringBuilder( 50 );
        sb.append( "SELECT count(*) FROM contract " );
        // The join is repeated because the shared WHERE clause refers to par columns.
        if( pc != null && pc.pairEntry != null )
        	sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
        if( where.length() > 0 )
        {
        	sb.append( " WHERE " );
        	sb.append( where );
        }

        ps = this.conSlave.prepareStatement( sb.toString() );
        // Binding restarts at 1 with identical values, since this query has the same WHERE clause
        // and no LIMIT.
        i = setValuesToPs( id, firm, type, filter, showClosed, contractMask, contractComment, pc, i, ps);

        rs = ps.executeQuery();
        while( rs.next() )
            records = rs.getInt( 1 );
        rs.close();
        ps.close();
        
        // The count is written whether or not paging is on; page attributes are added only when
        // paged.
        contracts.setAttribute( "allRecord", String.valueOf( records ) );
        
    	if( page.getPageSize() > 0 )
        {
        	page.setRecordCount( records);
        	setPageAttribute( contracts, page);
        }
    }

	/**
	 * Binds the WHERE placeholders from index i in the order doAction appended them and returns
	 * the next free index. Each condition must mirror doAction exactly, or values shift onto the
	 * wrong placeholders.
	 */
	protected int setValuesToPs( int id, int firm, int type, long filter, boolean showClosed, final String contractMask, final String contractComment, PermitionChecker.PermitionEntry pc, int i, PreparedStatement ps )
			throws SQLException
	{
		if( pc != null && pc.pairEntry != null )
	    {
	    	ps.setInt( i++, pc.pairEntry.pid );
	    	ps.setInt( i++, pc.pairEntry.cid );
	    }

		if( filter > 0 )
		{
			// Bound twice, once for each ? in gr&?=?.
			ps.setLong( i++, filter );
			ps.setLong( i++, filter );
		}

        if( !showClosed )
        {
            // Today's date is taken at bind time, so closed contracts are judged against the
            // moment of the query.
            Date date = new Date();
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( date ) );
        }

		if( contractMask != null && contractMask.trim().length() > 0 )
			ps.setString( i++, contractMask.toUpperCase());
		if( contractComment != null && contractComment.trim().length() > 0 )
			ps.setString( i++, contractComment.toUpperCase());

		if( id > 0 )
			ps.setInt( i++, id );

		if( firm > 0 )
			ps.setInt( i++, firm );

		if( type == 1 || type == 0 )
			ps.setInt( i++, type );
		return i;
	}
}
