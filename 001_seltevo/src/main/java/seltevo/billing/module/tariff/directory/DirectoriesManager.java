/*
 * Initializes every directory listed in the tariff config for one mid and indexes them by name.
 */
package seltevo.billing.module.tariff.directory;

import seltevo.billing.module.tariff.ModuleTariffConfig;

import java.util.Hashtable;
import java.util.Vector;

public class DirectoriesManager {
    private Hashtable<String, Directory> directories = new Hashtable<String, Directory>();

    private ModuleTariffConfig mtc;

    public DirectoriesManager(ModuleTariffConfig mtc, int mid) {
        this.mtc = mtc;
        initDirs(mid);
    }

    private void initDirs(int mid) {
        Vector<Directory> dirs = mtc.getDirectories();
        for (int i = 0; i < dirs.size(); i++)
            try {
                Directory dir = dirs.get(i);
                dir.init(mid);
                // Keyed by the name held after init; a directory whose init throws is logged and
                // skipped, and a duplicate name replaces the earlier entry.
                directories.put(dir.getName(), dir);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    public Directory getDirectory(String name) {
        return directories.get(name);
    }
}
