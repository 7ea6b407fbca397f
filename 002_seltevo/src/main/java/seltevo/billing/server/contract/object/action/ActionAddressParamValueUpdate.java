/*
 * Saves an address value for one object parameter from request fields. It rebuilds the display
 * text from the address directory and setup formatting. When "hid" is absent or not positive, the
 * value is saved with an empty address and no house details, which overwrites the stored one.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.admin.bean.AddressUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.AddressParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressCity;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;

public class ActionAddressParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);

        // Both ids must be positive here, which is stricter than the read action that also accepts
        // 0.
        if (objectId <= 0
                || paramId <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        AddressParamValue paramValue = new AddressParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        // The empty address is the default that is kept when no house is supplied.
        paramValue.setAddress("");

        int hid = getIntParameter("hid", -1);
        // Pod and floor default to 0, which is also the value the read action renders as blank.
        int pod = getIntParameter("pod", 0);
        int floor = getIntParameter("floor", 0);
        if(hid > 0)
        {
            AddressDirectoryManager addressDirectoryManager = new AddressDirectoryManager(con);

            AddressHouse addressHouse = addressDirectoryManager.getAddressHouse(hid);
            // Area and quarter may be null and are checked below. The street and city are
            // dereferenced directly.
            AddressArea addressArea = addressDirectoryManager.getAddressArea(addressHouse.getAreaId());
            AddressStreet addressStreet = addressDirectoryManager.getAddressStreet(addressHouse.getStreetId());
            AddressQuarter addressQuarter = addressDirectoryManager.getAddressQuarter(addressHouse.getQuarterId());
            AddressCity addressCity = addressDirectoryManager.getAddressCity(addressStreet.getCityId());

            AddressStruct addressStruct = new AddressStruct();
            addressStruct.setIndex(addressHouse.getPostIndex());
            addressStruct.setCity(addressCity.getTitle());
            addressStruct.setArea(addressArea != null ? addressArea.getTitle() : null);
            addressStruct.setQuarter(addressQuarter != null ? addressQuarter.getTitle() : null);
            addressStruct.setStreet(addressStreet.getTitle());
            addressStruct.setHouse(String.valueOf(addressHouse.getHouse()));
            addressStruct.setFrac(addressHouse.getFrac());
            addressStruct.setFlat(getParameter("flat"));
            addressStruct.setRoom(getParameter("room", "").trim());
            // Pod is shown only when positive. Floor is shown whenever it is non-zero, so a floor
            // of -1 becomes "-1" while pod -1 is dropped.
            addressStruct.setPod(pod > 0 ? String.valueOf(pod) : null);
            addressStruct.setFloor(floor != 0 ? String.valueOf(floor) : null);
            addressStruct.setComment(getParameter("comment", ""));

            // формируем адрес
            paramValue.setHouseId(hid);
            paramValue.setFlat(addressStruct.getFlat());
            paramValue.setRoom(addressStruct.getRoom());
            paramValue.setPod(pod);
            paramValue.setFloor(floor);
            paramValue.setComment(addressStruct.getComment());
            // The formatting key is "op." plus the parameter id; for example, param 7 uses "op.7".
            paramValue.setAddress(AddressUtils.getAddress(setup, addressStruct, "op."+String.valueOf(paramId)));
        }

        // Stores the value, attributed to the current user.
        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
