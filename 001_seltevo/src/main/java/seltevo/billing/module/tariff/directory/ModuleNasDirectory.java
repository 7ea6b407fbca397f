/*
 * Table directory over the nas table, titled by its identifier column.
 */
package seltevo.billing.module.tariff.directory;

public class ModuleNasDirectory extends TableDirectory {
    protected String getTableName() {
        return "nas";
    }

    protected String getTitleColumn() {
        return "identifier";
    }
}
