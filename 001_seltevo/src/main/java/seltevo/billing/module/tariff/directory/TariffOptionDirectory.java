/*
 * Directory of tariff_option, loaded with mid 0, which later requests then also carry.
 */
package seltevo.billing.module.tariff.directory;

public class TariffOptionDirectory extends TableDirectory {
    protected void loadDir(int mid) {
        super.loadDir(0);
    }

    protected String getTableName() {
        return "tariff_option";
    }
}
