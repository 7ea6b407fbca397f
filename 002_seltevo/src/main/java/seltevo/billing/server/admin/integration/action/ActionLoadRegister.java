/*
 * Creates a register from an uploaded file: it decodes the file parameter into bytes, wraps the
 * bytes with a date and title, and passes them to the chosen load pattern.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BGFileCodec;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterLoadData;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Загрузка и создание реестра.
 * 
 */
public class ActionLoadRegister extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		// A missing pattern_id becomes -1, and the pattern lookup result is checked for null only
		// after decoding.
		RegisterLoadPattern pattern = getPaymentLoadPatternByID(getIntParameter("pattern_id", -1));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			BGFileCodec.decode(getParameter("file"), bos);
		}
		catch (Exception e)
		{
			// Any decode failure is logged with its stack trace and rethrown as a BGException
			// carrying the same message.
			log.error(e.getMessage(), e);
			throw new BGException(e.getMessage());
		}

		RegisterLoadData data = new RegisterLoadData();

		data.date = getDateParameter("date");
		data.title = getParameter("title", "");
		// toByteArray copies the decoded bytes, so the buffer reference can be dropped right
		// after.
		data.file = bos.toByteArray();

		bos = null;

		if (pattern != null && data.file != null && data.date != null)
		{
			Register register = pattern.loadRegister(con, data);

			// The new register's ID is returned to the caller as the id attribute of the root
			// element.
			rootNode.setAttribute("id", String.valueOf(register.getID()));
		}
		else
			throw new BGIllegalArgumentException();
	}
}
