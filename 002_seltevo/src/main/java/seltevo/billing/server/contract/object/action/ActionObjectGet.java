/*
 * Looks up one contract object by id and writes its title, both dates and its type id as
 * attributes of one object element under the response root. An unknown id yields an empty response
 * rather than an error.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectGet extends ActionBase
{

    public ActionObjectGet()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ContractObject object = new ObjectManager(con).getObject(id);

        if (object != null) {
            Element objectEl = createElement(rootNode, "object");

            objectEl.setAttribute("title", object.getTitle());
            // date1 and date2 are the Calendar bounds that ActionObjectUpdate sets, and both are
            // rendered with TimeUtils.formatDate.
            objectEl.setAttribute("date1", TimeUtils.formatDate(object.getDate1()));
            objectEl.setAttribute("date2", TimeUtils.formatDate(object.getDate2()));
            objectEl.setAttribute("type_id", String.valueOf(object.getTypeId()));
        }
    }
}
