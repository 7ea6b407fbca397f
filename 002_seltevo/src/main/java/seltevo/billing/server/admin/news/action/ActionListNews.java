/*
 * Lists the 30 newest news rows as "item" elements under a "news" element, each carrying the row
 * id and a display title.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение списка новостей (их id и title), последние 30 штук.
 */
public class ActionListNews
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        PreparedStatement ps = null;

        Element new_e = createElement( rootNode, "news" );
        // The database builds the label as "[ dd.mm.yyyy ] title" from dt and title; sorting by dt
        // descending before LIMIT is what keeps the newest 30 rows rather than any 30.
        String query = "SELECT id, concat( '[ ', date_format( dt, '%d.%m.%Y' ), ' ] ', title ) FROM news ORDER BY dt desc LIMIT 30";
        ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            Element ae = createElement( new_e, "item" );
            ae.setAttribute( "id", rs.getString( 1 ) );
            ae.setAttribute( "title", rs.getString( 2 ) );
        }
        rs.close();
        ps.close();
    }
}
