/*
 * Address filter for contract objects that reuses the contract address filter form and passes its
 * values to the open panel's filter.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.contract.AddressUtil;
import seltevo.billing.module.contract.ContractFilter_Address;

import java.util.HashMap;

import org.w3c.dom.Element;

public final class ObjectFilter_Address extends ContractFilter_Address {

    /**
     * The street and city combo boxes need a selected item, because getObject is called on it.
     * AddressUtil splits the house text into house and fraction, and the value 14 used here also
     * appears in setParametersList.
     */
    public void doFilter(boolean top) {
        HashMap<String, Object> filterParams = new HashMap<>();

        filterParams.put("parameters", paramsList.getListValues());
        ComboBoxItem item = (ComboBoxItem)street_CB.getSelectedItem();
        filterParams.put("street", item.getObject());
        item = (ComboBoxItem)city_CB.getSelectedItem();
        filterParams.put("city", item.getObject());
        filterParams.put("house", AddressUtil.getHouse(house_TF.getText()));
        filterParams.put("frac", AddressUtil.getHouseFrac(house_TF.getText()));
        filterParams.put("flat", flat_TF.getText());
        filterParams.put("room", room_TF.getText());
        filterParams.put("pod",pod_TF.getText());
        openPanel.doFilter(filterParams, 14, top);
    }

    public void setParametersList(Element el) {
        setParameters(el, "14", true, false);
    }
}
