/*
 * Returns what a news editor needs: every enabled contract group, ordered by title, as "group"
 * list items. When a positive "nid" is given, it also returns that news row's group mask, date and
 * title under a "news" element. The stored text is split into lines, each becoming a "row" element
 * with a text node.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * Действие.
 * Получение XML контента новости и списка параметров для возможности ее отредактировать.
 * - собственно технические id, title, group.
 * - список групп, которые можно назначить новости.
 */
public class ActionNewsInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        PreparedStatement ps = null;

        ResultSet rs = null;

        // Without nid the default -1 skips the news part, so only the group list is returned.
        int nid = getIntParameter( "nid", -1 );

        //list group
        Element gl_e = createElement( rootNode, "groups" );

        String query = "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY title";
        Statement stat = con.createStatement();
        rs = stat.executeQuery( query );

        while( rs.next() )
        {
            addListItem( gl_e, "group", rs.getString( 1 ), rs.getString( 2 ) );
        }
        stat.close();

        stat.close();

        if( nid > 0 )
        {
            //news
            Element n_e = createElement( rootNode, "news" );

            query = "SELECT * FROM news WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, nid );
            rs = ps.executeQuery();
            // If no row matches the id, the "news" element is still added but stays empty.
            while( rs.next() )
            {
                n_e.setAttribute( "group", String.valueOf( rs.getLong( "gr" ) ) );
                n_e.setAttribute( "date", TimeUtils.formatDate( rs.getDate( "dt" ) ) );
                n_e.setAttribute( "title", rs.getString( "title" ) );

                // StringTokenizer treats \r and \n as separate delimiters and never returns empty
                // tokens, so "a\r\n\r\nb" gives rows "a" and "b", and blank lines are dropped.
                StringTokenizer st = new StringTokenizer( rs.getString( "txt" ), "\r\n" );
                while( st.hasMoreTokens() )
                {
                    Element row_e = createElement( n_e, "row" );
                    XMLUtils.createTextNode( row_e, st.nextToken() );
                }
            }
            rs.close();
            ps.close();
        }
    }
}
