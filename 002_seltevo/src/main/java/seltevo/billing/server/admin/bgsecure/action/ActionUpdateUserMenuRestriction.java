/*
 * Handles a request that sets one menu restriction for a user. It reads the user id, menu id, hide
 * flag, a new-entry flag and the previous menu id, then writes through MenuRestrictManager on the
 * action's connection. For an existing entry, the row keyed by the old value is deleted before the
 * new one is added.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateUserMenuRestriction extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String menuId, oldValue;
        int id;
        boolean hide, isNew;

        id = getIntParameter("id", -1);
        menuId = getParameter("menu_id", "");
        hide = getBooleanParameter("hide", false);
        isNew = getBooleanParameter("new", true);
        oldValue = getParameter("old_value", null);

        // Both a non-negative id and a non-blank menu id are required. Anything else raises
        // BGIllegalArgumentException, including the default of -1 when id is absent.
        if (id >= 0 && !Utils.isBlankString(menuId)) {
            MenuRestrictManager menuRestrictManager = new MenuRestrictManager(con);
            // isNew defaults to true, so the delete runs only when the request passes new as
            // false. oldValue is then null if old_value was not sent.
            if (!isNew) {
                menuRestrictManager.deleteUserMenuRestriction(id, oldValue);
            }
            menuRestrictManager.addUserMenuRestriction(id, menuId, hide);
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
