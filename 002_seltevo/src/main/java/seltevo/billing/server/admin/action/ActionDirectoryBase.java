/*
 * Maps a numeric directory mode to its table name for the delete actions. Unmapped modes, such as
 * 2, 12 or -1, return null, and callers treat null as nothing to do.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

public abstract class ActionDirectoryBase extends ActionBase {
    protected String getTable(int mode) {
        String table = null;
        switch (mode) {
            case 0:
                table = "contract_charge_types";
                break;
            case 1:
            // Modes 1 and 9 share a table, as do modes 3 and 4. Callers still branch on the mode
            // itself for extra steps; for example, only mode 4 in the directory item delete also
            // clears group links.
            case 9:
                table = "contract_payment_types";
                break;
            case 3:
            case 4:
                table = "contract_parameter_group_name";
                break;
            case 5:
                table = "address_city";
                break;
            case 6:
                table = "address_area";
                break;
            case 7:
                table = "address_street";
                break;
            case 8:
                table = "address_quarter";
                break;
            case 10:
                table = "mail_list";
                break;
            case 11:
                table = "contract_parameter_type_4_directory";
                break;
            case 15:
                table = "script";
                break;
            case 17:
                table = "contract_comment_patterns";
                break;
            default:
                break;
        }
        return table;
    }
}
