/*
 * Shows the login form: the action only selects login.xsl as the page template and adds no data to
 * it.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

/**
 * Запрос логин/пароль.
 */
public class ActionLogin
    extends ActionBase
{
    /**
     * основной процесс обработки
     */
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        rootNode.setAttribute( "xslt", "login.xsl" );
    }
}
