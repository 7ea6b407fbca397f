/*
 * Returns the change history of one contract parameter as table rows holding the value, the user
 * who made the change and when it was made. Both "cid" and "pid" must be positive or a
 * BGIllegalArgumentException is thrown. "pt" is passed to ContractParameterManager unchecked and
 * defaults to -1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ParameterHistoryEntry;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetParameterHistory extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException, BGException {

        int cid = getIntParameter("cid", -1);
        int pid = getIntParameter("pid", -1);
        int pt = getIntParameter("pt", -1);

        if (cid > 0 && pid > 0) {
            ContractParameterManager man = new ContractParameterManager(con);
            List<ParameterHistoryEntry> history = man.getParameterHistory(cid, pid, pt);

            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            for (ParameterHistoryEntry entry : history) {
                Element row = createElement(data, "row");

                // A null value marks an entry where the parameter was removed, so it is shown as
                // the deleted label instead of a blank.
                if (entry.getValue() == null) {
                    row.setAttribute("value", "УДАЛЕНО");
                } else {
                    row.setAttribute("value", entry.getValue());
                }

                row.setAttribute("who", entry.getUser());
                // Timestamps are formatted down to the second, as day.month.year
                // hours:minutes:seconds.
                row.setAttribute("when", TimeUtils.format(entry.getDate(), "dd.MM.yyyy HH:mm:ss"));

            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
