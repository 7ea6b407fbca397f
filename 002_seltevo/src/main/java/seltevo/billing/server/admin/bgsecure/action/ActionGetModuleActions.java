/*
 * Copies the bytes of actions/<name>.xml, resolved against the working directory, straight to the
 * response output for the module named by the name request parameter.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetModuleActions extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		String module = getParameter("name");
		if(module==null) throw new BGIllegalArgumentException();
		
		// a missing or unreadable file gives an empty response
		try{
			File baseDir = new File("actions");
			File file = new File(baseDir, module+".xml");
			// Canonical paths resolve any .. segments, so a name such as ../x lands outside
			// actions and is skipped; the trailing separator keeps a sibling directory such as
			// actionsX from matching the prefix.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if(file.getCanonicalPath().startsWith(basePath) && file.exists() && file.canRead()){
				FileInputStream fis = new FileInputStream(file);
				try {
					getResponseOut().write(Utils.readByBlock(fis));
				} catch (Exception e) {
					e.printStackTrace();
				}
				fis.close();
			}
			
		}catch (Exception e) {}
	}
}
