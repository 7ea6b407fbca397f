/*
 * Redirects on exit to the session's backUrl when it is non-empty, otherwise to the
 * web.exit.redirect setting, which defaults to about:blank.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.common.Utils;

public class ActionExit extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		String address = setup.get("web.exit.redirect", "about:blank");
		String sessionAdress = (String)request.getSession().getAttribute("backUrl");
		if (!Utils.isEmptyString(sessionAdress)) {
			address = sessionAdress;
		}
		// The session is marked before the redirect, and redirect failures are only printed.
		request.getSession().setAttribute("invalidate", "invalidate");
		try {
			response.sendRedirect(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
