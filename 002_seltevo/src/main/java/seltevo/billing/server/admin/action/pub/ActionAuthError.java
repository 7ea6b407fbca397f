/*
 * Builds the authentication-error response. It copies the request's error id, user name and
 * optional lock time onto an "error" element, marks the root as status error and selects
 * error.xsl.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * ошибка аутентификации.
 */
public class ActionAuthError extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Date lockTime = ( Date )request.getAttribute("lockTime" );

        Element errorElement = createElement(rootNode, "error");

        rootNode.setAttribute("status", "error");
        errorElement.setAttribute("id", (String) request.getAttribute("error"));

        // When the request carries no lockTime, the element gets no lockTime attribute at all.
        // Otherwise the time is written as day.month.year hours:minutes:seconds on a 24-hour
        // clock.
        if( lockTime != null ) {
        	SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );

        	errorElement.setAttribute("lockTime", sdf.format( lockTime ));
        }

        errorElement.setAttribute("userName", (String) request.getAttribute("userName"));

        rootNode.setAttribute("xslt", "error.xsl");
    }
}
