/*
 * Deletes one news row, chosen by the "nid" request parameter, through NewsManager, which also
 * flags the shared news cache for reload.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.news.bean.NewsManager;

import java.sql.SQLException;

/**
 * Действие. Удаление новостей по их id. 
 */
public class ActionDeleteNewsInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int nid = getIntParameter( "nid", -1 );

        // A missing nid defaults to -1, so the action returns without any change or error.
        if( nid < 0 )
            return;

        NewsManager nb = new NewsManager( con );
        nb.deleteNews( nid );
    }
}
