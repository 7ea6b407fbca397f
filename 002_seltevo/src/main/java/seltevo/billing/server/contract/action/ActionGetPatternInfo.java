/*
 * Returns the settings of one contract pattern, chosen by "pid", as attributes of a pattern
 * element. A negative pid is rejected, while 0 passes the check. With the only_title_pattern flag
 * set, only the name pattern is written and the method returns early. Otherwise it writes the full
 * set of fields, the selected service ids, the service tree and any stored XML data.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.SQLException;
import java.text.DecimalFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetPatternInfo extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int pid = getIntParameter("pid", -1);
        if (pid < 0) {
            throw new BGIllegalArgumentException();
        }

        int onlyUsing = getIntParameter("onlyUsing", 0);

        Element patternEl = createElement(rootNode, "pattern");
        ContractPattern pattern = new ContractPatternManager(con).getPattern(pid);

        // The early return skips the service tree and the data. The pattern element is still
        // created and stays empty if the pattern is not found.
        if (getBooleanParameter("only_title_pattern", false)) {
            if (pattern != null) {
                patternEl.setAttribute("name_pattern", pattern.getNamePattern());
            }

            return;
        }

        if (pattern != null) {
            patternEl.setAttribute("title", pattern.getTitle());
            // The close sum is written with at most two decimal places and no grouping, so 150.5
            // becomes "150.5" and 150.0 becomes "150".
            patternEl.setAttribute("limit", new DecimalFormat("####.##").format(pattern.getClosesumma()));
            patternEl.setAttribute("tariff", Utils.listToString(pattern.getTariffPlanList()));
            patternEl.setAttribute("groups", String.valueOf(pattern.getGroups()));
            patternEl.setAttribute("mode", String.valueOf(pattern.getMode()));
            patternEl.setAttribute("pgid", String.valueOf(pattern.getParamsGroupID()));
            patternEl.setAttribute("pfid", String.valueOf(pattern.getFirmID()));
            patternEl.setAttribute("face", String.valueOf(pattern.getFc()));
            patternEl.setAttribute("dtl", String.valueOf(pattern.getDaysToLive()));
            patternEl.setAttribute("tariff_group", Utils.listToString(pattern.getTariffGroupList()));
            patternEl.setAttribute("script", Utils.listToString(pattern.getScriptList()));
            patternEl.setAttribute("name_pattern", pattern.getNamePattern());
            patternEl.setAttribute("title_pattern_id", String.valueOf(pattern.getPatternID()));
            patternEl.setAttribute("module_list", Utils.listToString(pattern.getModuleList()));
            patternEl.setAttribute("status", String.valueOf(pattern.getStatus()));

            Element selected = createElement(patternEl, "selected");

            // Every service id is followed by a comma, so ids 3 and 7 give "3,7," and an empty
            // list gives an empty string.
            String sids = "";
            for (String id : pattern.getServiceList()) {
                sids += id + ",";
            }
            selected.setAttribute("sids", sids);

            // дерево услуг
            treeServices(mid, onlyUsing);

            // The stored document's root is deep-imported into the response document first,
            // because a node from another document cannot be appended directly.
            if (pattern.getData() != null) {
                Node data = patternEl.getOwnerDocument().importNode(pattern.getData().getDocumentElement(), true);
                patternEl.appendChild(data);
            }
        }
    }
}
