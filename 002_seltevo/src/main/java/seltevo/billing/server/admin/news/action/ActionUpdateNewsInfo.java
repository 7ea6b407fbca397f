/*
 * Creates or updates one news row from the request parameters through NewsManager.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.news.bean.NewsManager;

import java.sql.SQLException;
import java.util.Date;

/**
 * Действие по созданию/изменению новости.
 */
public class ActionUpdateNewsInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The default -1 makes NewsManager insert, since it treats any id of zero or below as a
        // new row.
        int nid = getIntParameter( "nid", -1 );
        long group = getLongParameter( "group", 0L );
        Date date = getDateParameter( "date" );
        String title = getParameter( "title" );
        String txt = getParameter( "txt" );

        // If date, title or txt is missing, the action returns without saving and without an
        // error; only group may fall back to 0.
        if( date == null || title == null || txt == null )
        {
            return;
        }

        try
        {
          NewsManager nb = new NewsManager( con );
          nb.updateNews( nid, group, date, title, txt );
        }
        catch( BaseException ex )
        {
          // Invalid XML text or a failed save surfaces as BGException with the same message.
          throw new BGException(ex.getMessage());
        }
    }
}
