/*
 * Table-backed directory that lists and edits rows of the tariff_detail_cost_type table.
 */
package seltevo.billing.module.tariff.detail;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class TariffDetailDirectory extends TableDirectory {
    protected String getTableName() {
        return "tariff_detail_cost_type";
    }
}
