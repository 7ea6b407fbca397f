/*
 * Builds one page of the user list as XML rows under table/data. Each row holds the user's stored
 * fields, a yes/no flag for whether any individual actions are assigned, and the user's group
 * titles separated by commas. Groups are loaded once into an id-keyed map before the loop, while
 * actions and group memberships are queried separately for each user. The page is handed to the
 * search result before UserManager fills it, and is written back onto the table element at the
 * end.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserPermitionsManager;
import seltevo.billing.server.model.SearchResult;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionUserTable extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        Map<Integer, Group> groupMap = new GroupManager(con).getGroupMap();
        UserGroupManager userGroupManager = new UserGroupManager(con);
        // One buffer serves every user and is emptied with setLength(0) before each user's groups
        // are collected.
        StringBuffer groups = new StringBuffer(300);
        UserPermitionsManager userPermitionsManager = new UserPermitionsManager(con);

        SearchResult<User> searchResult = new SearchResult<User>();
        searchResult.setPage(page);
        new UserManager(con).findSearchResult(searchResult);
        for (User user : searchResult.getList()) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(user.getID()));
            row.setAttribute("login", user.getLogin());
            row.setAttribute("name", user.getName());
            row.setAttribute("descr", user.getDescription());
            row.setAttribute("title", user.getTitle());
            row.setAttribute("email", user.getEmail());
            // The attribute is the Russian word for yes or no, chosen only by whether the user's
            // action list is non-empty.
            if (userPermitionsManager.getUserActions(user.getID()).size() > 0) {
                row.setAttribute("user_action", "да");
            } else {
                row.setAttribute("user_action", "нет");
            }
            groups.setLength(0);
            for (Integer code : userGroupManager.getUserGroups(user.getID())) {
                Group group = groupMap.get(code);
                // Group codes missing from the map are skipped, so only groups found in bgs_group
                // contribute titles.
                if (group == null) {
                    continue;
                }
                // A separator goes only between titles, e.g. groups A and B give "A, B" and a
                // single group gives just its title.
                if (groups.length() != 0) {
                    groups.append(", ");
                }
                groups.append(group.getTitle());
            }
            row.setAttribute("status", user.getStatusString());
            row.setAttribute("groups", groups.toString());
        }
        // Copies the page state onto the table element after findSearchResult has filled the page.
        setPageAttribute(table, page);
    }
}
