/*
 * Lists every tariff option returned by TariffOptionManager as an id and title item under a new
 * "tariffOptions" element on the response root.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.common.BGException;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionManager;

public class ActionListTariffOptions extends seltevo.billing.server.ActionBase {
    @Override
    public void doAction() throws BGException {
        TariffOptionManager man = new TariffOptionManager(con);

        // The null argument is passed unchanged to getTariffOptionList, and the manager decides
        // which options it yields.
        List<TariffOption> options = man.getTariffOptionList( null );

        Element element = createElement(rootNode, "tariffOptions");
        // One list item is added per option, in the order the manager returns them.
        for (TariffOption o : options)
            addListItem(element, o.getId(), o.getTitle());
    }
}
