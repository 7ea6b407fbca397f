/*
 * Writes the raw tariff configuration bytes that TariffTreeBuilder returns for the named module
 * straight to the servlet response, which is taken from the request attribute "response".
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

public class ActionGetModuleTariffConfig extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		String module = getParameter("moduleName", null);

		if (module != null) {
			TariffTreeBuilder ttb = new TariffTreeBuilder(con);
			HttpServletResponse response = (HttpServletResponse) request.getAttribute("response");
			try {
				byte[] data = ttb.getModuleTariffConfig(module);
				// Null data or a missing moduleName writes nothing. Errors are passed on to the
				// caller.
				if (data != null) {
					response.getOutputStream().write(data);
				}
			} catch (Exception ex) {
				// BGException and SQLException pass through unchanged; anything else, such as an
				// IOException from the stream, is wrapped in a RuntimeException to fit the
				// declared throws.
				if (ex instanceof BGException) throw (BGException) ex;
				if (ex instanceof SQLException) throw (SQLException) ex;
				throw new RuntimeException(ex);
			}
		}
	}
}
