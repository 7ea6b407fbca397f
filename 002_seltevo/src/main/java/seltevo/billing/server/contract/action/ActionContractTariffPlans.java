/*
 * Lists the tariff plans bound to the current contract as rows of an XML table for the client. It
 * reads the entity parameters and builds a SELECT over contract_tariff joined to tariff_plan. It
 * binds the contract id cid from ActionBase and appends one row element per result under
 * table/data. Each row carries the named attributes and also a parallel set f0 to f5 holding the
 * same values.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractTariffPlans extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        // Both parameters default to -1, but only entityMid decides the filter below, so entityId
        // matters only when entityMid is zero or more.
        int emid = getIntParameter("entityMid", -1);
        int eid = getIntParameter("entityId", -1);

        //prepare template
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        PreparedStatement ps;
        StringBuilder query = new StringBuilder();

        query.append( "SELECT t1.id, t1.tpid, t2.title, t1.date1, t1.date2, t1.comment, t1.pos" );
        query.append( " FROM contract_tariff AS t1" );
        query.append( " LEFT JOIN tariff_plan AS t2 ON t1.tpid=t2.id" );
        query.append( " WHERE " );
        query.append( "t1.cid=? AND " );

        // A non-negative entityMid selects the rows of that entity: entityMid 3 and entityId 7
        // give t1.emid=3 AND t1.eid=7. Otherwise only rows with both columns zero are listed.
        if(emid >=0)
            query.append( "t1.emid=" ).append(emid).append(" AND t1.eid=").append(eid);
        else
            query.append( "t1.emid=0 AND t1.eid=0");

        // Rows come out grouped by pos, and within the same pos by start date and then end date.
        query.append( " ORDER BY pos, date1, date2" );

        ps = con.prepareStatement( query.toString() );
        try
        {
        ps.setInt( 1, cid );

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element row = createElement( data, "row" );
            row.setAttribute( "id", rs.getString( 1 ) );
            row.setAttribute( "tpid", rs.getString( 2 ) );
            row.setAttribute( "title",  rs.getString( 3 ) );
            row.setAttribute( "date1", TimeUtils.formatDate( rs.getDate( 4 ) ) );
            row.setAttribute( "date2", TimeUtils.formatDate( rs.getDate( 5 ) ) );
            // period is derived from the same two dates shown in date1 and date2, so the three
            // attributes always agree.
            row.setAttribute( "period", TimeUtils.formatPeriod( rs.getDate(4), rs.getDate(5) ) );
            row.setAttribute( "comment",  rs.getString( 6 ) );
            row.setAttribute( "pos",  rs.getString( 7 ) );

            // f0 to f5 repeat id, tpid, title, period, comment and pos in column order; f3 holds
            // the period rather than a single date.
            row.setAttribute( "f0",  rs.getString( 1 ) );
            row.setAttribute( "f1",  rs.getString( 2 ) );
            row.setAttribute( "f2",  rs.getString( 3 ) );
            row.setAttribute( "f3", TimeUtils.formatPeriod( rs.getDate(4), rs.getDate(5) ) );
            row.setAttribute( "f4",  rs.getString( 6 ) );
            row.setAttribute( "f5",  rs.getString( 7 ) );
        }
        rs.close();
        }
        finally
        {
            ps.close();
        }
    }
}
