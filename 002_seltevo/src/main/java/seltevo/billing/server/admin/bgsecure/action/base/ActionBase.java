/*
 * Extends the shared admin action base with two conversions. They turn a list of BGSAction values
 * into a comma-separated string of mid and actionID joined by an underscore, and parse such a
 * string back into a list.
 */
package seltevo.billing.server.admin.bgsecure.action.base;

import seltevo.billing.server.admin.bgsecure.bean.BGSAction;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public abstract class ActionBase extends seltevo.billing.server.admin.action.base.ActionBase {

    /**
     * For example, actions (m1, 3) and (m2, 7) give "m1_3,m2_7". An empty list yields an empty
     * string.
     */
    protected String actionsListToString(List<BGSAction> list) {
        StringBuffer actions = new StringBuffer(1000);
        for (BGSAction ga : list) {
            if (actions.length() != 0) {
                actions.append(",");
            }
            actions.append(ga.mid);
            actions.append("_");
            actions.append(ga.actionID);
        }
        return actions.toString();
    }

    /**
     * Reverses actionsListToString. A token that does not split into exactly two parts on "_" is
     * dropped, so "a_b_3" is skipped. A non-numeric action part becomes 0 through the
     * Utils.parseInt default.
     */
    protected List<BGSAction> stringActionsToList(String actions) {
        List<BGSAction> actionList = new ArrayList<BGSAction>();
        StringTokenizer st = new StringTokenizer(actions, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String[] midAid = token.split("_");
            if (midAid.length == 2) {
                BGSAction action = new BGSAction();
                action.mid = midAid[0];
                action.actionID = Utils.parseInt(midAid[1], 0);
                actionList.add(action);
            }
        }
        return actionList;
    }
}
