/*
 * Returns a "phone" element with five numbered slots of prefix, phone, format and comment for
 * phone parameter pid of contract cid. The prefixes come from setup keys phones.prefix.<pid>.<n>.
 * The other slot attributes start blank and are filled in order from the stored items.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractPhoneParamValue;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;

/**
 * Информация по телефонному номеру в контракте.
 */
public class ActionPhoneInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException
    {
        int pid = getIntParameter("pid", -1);

        // cid is the inherited contract id. A non-positive contract or parameter id leaves the
        // response empty.
        if (cid <= 0 || pid <= 0)
            return;

        Element phone = createElement(rootNode, "phone");

        for (int i = 1; i <= 5; i++)
        {
            phone.setAttribute("pref" + i, setup.get("phones.prefix." + pid + "." + i, null));
            phone.setAttribute("phone" + i, "");
            phone.setAttribute("format" + i, "");
            phone.setAttribute("comment" + i, "");
        }

        // When the contract has no value for this parameter, all five slots stay blank.
        ContractPhoneParamValue value = new ContractParameterManager(con).getPhoneParam(cid, pid);

        if (value != null)
        {
            int index = 1;

            // Items fill the slots from 1 upward in iteration order. A sixth item would add
            // phone6, format6 and comment6 beyond the preset slots.
            for (PhoneParamItem item : value)
            {
                phone.setAttribute("phone" + index, item.getPhone());
                phone.setAttribute("format" + index, item.getFormat());
                phone.setAttribute("comment" + index, item.getComment());

                index++;
            }
        }
    }
}
