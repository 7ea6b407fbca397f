package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Список доступных баз для выполнения скриптов.
 */
public class ActionSQLEditorBaseList extends ActionBase {

    public void doAction() throws SQLException, BGException {
        Element type;

        type = createElement(rootNode, "list");
        addListItem(type, "main", "Основная");

        // Item keys are "main", "slave@<id>" or "trash@<id>", so a replica and a trash base with
        // the same id still get distinct keys.
        for (String id : setup.getSlaveBaseId()) {
            addListItem(type, "slave@" + id, "Реплика [ " + id + " ]");
        }

        for (String id : setup.getTrashBaseId()) {
            addListItem(type, "trash@" + id, "Мусорная [ " + id + " ]");
        }

        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
