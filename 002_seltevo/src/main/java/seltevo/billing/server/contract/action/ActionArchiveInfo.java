package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * Lists archived contract files in a folder whose modification time falls within an optional date
 * range. Each file becomes a table row holding its name and its formatted time.
 */
public class ActionArchiveInfo extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		Date date1 = getDateParameter("date1");
		Date date2 = getDateParameter("date2");
		String folder = getParameter("folder", "/");
		String fileMask = getParameter("mask", "");
		// An empty mask becomes null before it is passed to getContractsFromArchive.
		if(fileMask.length() == 0)
			fileMask = null;

		ContractRemover cr = new ContractRemover(setup,con, folder);
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		List<File> files = cr.getContractsFromArchive(fileMask);
		for (File arch : files) {
			String name = arch.getName();
			Date createTime = new Date(arch.lastModified());
			String lastModif = TimeUtils.format(createTime, "dd.MM.yyyy HH:mm:ss");

			// Both bounds are inclusive, and a null bound is open. A file is kept when date1 <=
			// modified <= date2.
			if (date1 == null || !date1.after(createTime)) {
				if (date2 == null || !date2.before(createTime)) {
					Element row = XMLUtils.newElement(data, "row");
					row.setAttribute("f0", name);
					row.setAttribute("f1", lastModif);
				}
			}
		}
	}
}
