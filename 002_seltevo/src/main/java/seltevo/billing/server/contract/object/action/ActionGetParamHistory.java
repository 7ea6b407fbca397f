/*
 * Returns the value history of one object parameter as table rows. Each row gives the value, the
 * user and the timestamp, and deleted values are shown with a marker text.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ParameterHistoryEntry;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * История значений заданного параметра.
 */
public class ActionGetParamHistory extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("object", -1);
        int pid = getIntParameter("param", -1);
        // "pt" defaults to -1 and is passed on unvalidated.
        int pt = getIntParameter("pt", -1);

        // The value read from "object" is held in cid here.
        if (cid <= 0 || pid <= 0)
            throw new BGIllegalArgumentException();

        ParamValueManager man = new ParamValueManager(con);

        List<ParameterHistoryEntry> history = man.getParameterHistory(cid, pid, pt);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        for (ParameterHistoryEntry entry : history)
        {
            Element row = createElement(data, "row");
            // A null value marks a deletion and is replaced by a fixed marker text instead of an
            // empty attribute.
            if (entry.getValue() == null)
                row.setAttribute("value", "УДАЛЕНО");
            else
                row.setAttribute("value", entry.getValue());

            row.setAttribute("who", entry.getUser());
            // Formatted as day.month.year hours:minutes:seconds, for example "05.03.2021
            // 14:07:09".
            row.setAttribute("when", TimeUtils.format(entry.getDate(), "dd.MM.yyyy HH:mm:ss"));
        }
    }
}
