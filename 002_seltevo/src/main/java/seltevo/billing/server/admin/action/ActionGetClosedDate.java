/*
 * Writes the closed-period date that setup returns for the requested typeId, which is 1 when
 * absent, as the formatted date attribute of a "closed" element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Действие чтения даты закрытого периода.
 */
public class ActionGetClosedDate extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		Element closed = createElement(rootNode, "closed");
		closed.setAttribute("date", TimeUtils.formatDate(
				setup.getClosePeriodDate(getIntParameter("typeId", 1))));
	}
	
}
