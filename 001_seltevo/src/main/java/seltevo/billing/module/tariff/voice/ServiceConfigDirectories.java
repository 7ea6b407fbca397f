package seltevo.billing.module.tariff.voice;

import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.services.ServiceModuleDirectories;
import seltevo.billing.module.tariff.TreesManager;
import seltevo.billing.module.tariff.directory.Directory;

/**
 * Directories of the module's tariff tree (the directory elements of its description voice.xml),
 * offered in the directory combo of the configuration tab.
 */
public class ServiceConfigDirectories extends ServiceModuleDirectories
{
	@Override
	protected void addDirs(JComboBox combo)
	{
		try
		{
			TreesManager trees = TreesManager.getTreesManager(DBInfoManager.getManager().getActiveDBInfo().getTransferData(), setup);
			for (Directory dir : trees.getConfig("voice").getDirectories())
			{
				dir.init(mid);
				combo.addItem(dir);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(combo, e.toString());
		}
	}
}
