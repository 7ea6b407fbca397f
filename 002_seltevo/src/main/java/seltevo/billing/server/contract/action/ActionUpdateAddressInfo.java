/*
 * Sets or removes an address value of a contract parameter. House, flat, room, pod, floor and
 * comment are taken from the request, and for a positive house id the address directory fills the
 * city, area, quarter, street, house and postal index. The result becomes a
 * ContractAddressParamValue with a formatted address line. A ContractParamBeforeChangeEvent is
 * processed first, and any error it reports aborts the change. Only then is the value stored or
 * deleted, the contract comment refreshed and a ContractParamChangedEvent added.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.admin.bean.AddressUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.script.bean.event.ContractParamBeforeChangeEvent;
import seltevo.billing.server.script.bean.event.ContractParamChangedEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressCity;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;

public class ActionUpdateAddressInfo extends ActionBase
{
	
		
	@Override
    public void doAction() 
    	throws SQLException, BGException
    {
		// A missing pid, cid or hid defaults to -1. An hid of -1 or 0 means no house, which later
		// leads to deletion instead of an update.
		int pid = getIntParameter("pid", -1);
		int cid = getIntParameter("cid", -1);
		int hid = getIntParameter("hid", -1);

		int pod = getIntParameter("pod", 0);
		int floor = getIntParameter("floor", 0);
		
		AddressDirectoryManager addressDirectoryManager = new AddressDirectoryManager(con);

		AddressStruct addressStruct = new AddressStruct();
		// The directory lookups run only for a positive hid. Otherwise the struct holds just the
		// flat, room, pod, floor and comment.
		if (hid > 0)
		{
		AddressHouse addressHouse = addressDirectoryManager.getAddressHouse(hid);

		AddressArea addressArea = addressDirectoryManager.getAddressArea(addressHouse.getAreaId());
		AddressStreet addressStreet = addressDirectoryManager.getAddressStreet(addressHouse.getStreetId());
		AddressQuarter addressQuarter = addressDirectoryManager.getAddressQuarter(addressHouse.getQuarterId());
		// The city is reached through the street rather than the house, so the street must be
		// loaded before it.
		AddressCity addressCity = addressDirectoryManager.getAddressCity(addressStreet.getCityId());

		addressStruct.setIndex(addressHouse.getPostIndex());
		addressStruct.setCity(addressCity.getTitle());
		// A null area or quarter yields a null title. Street and city are used without a null
		// check.
		addressStruct.setArea(addressArea != null ? addressArea.getTitle() : null);
		addressStruct.setQuarter(addressQuarter != null ? addressQuarter.getTitle() : null);
		addressStruct.setStreet(addressStreet.getTitle());
		addressStruct.setHouse(String.valueOf(addressHouse.getHouse()));
		addressStruct.setFrac(addressHouse.getFrac());
		}

		addressStruct.setFlat(getParameter("flat"));
		addressStruct.setRoom(getParameter("room", "").trim());
		// pod is kept only when positive, but floor is kept whenever nonzero. So a floor of -1
		// becomes "-1", while a pod of -1 becomes null.
		addressStruct.setPod(pod > 0 ? String.valueOf(pod) : null);			
		addressStruct.setFloor(floor != 0 ? String.valueOf(floor) : null);
		addressStruct.setComment(getParameter("comment", ""));
		

		ContractAddressParamValue value = new ContractAddressParamValue();
		value.setHouseId(hid);
        value.setFlat(addressStruct.getFlat());
        value.setRoom(addressStruct.getRoom());
		value.setPod(pod);
		value.setFloor(floor);
		value.setComment(addressStruct.getComment());
		// The address text comes from AddressUtils using setup and a key of "cp." plus pid, for
		// example "cp.12" for parameter 12.
		value.setAddress(AddressUtils.getAddress(setup, addressStruct, "cp." + String.valueOf(pid)));
		
	    // Проверка изменения параметра обработчиками событий
        ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent(userID, cid, pid, value);
        // The check event is processed before anything is written. A non-blank error set by a
        // handler aborts the action with that message.
        EventProcessor.getProcessor().processEvent(con,  checkEvent);
        if (notBlankString(checkEvent.getError()))
            throw new BGException(checkEvent.getError());
        
        ContractParameterManager contractParameterManager = new ContractParameterManager(con);
        // The value is built and checked even when hid is not positive, but then only the delete
        // runs.
        if (hid <= 0)
        { 
        	//удаляем значние 
        	contractParameterManager.deleteAddressParam(cid, pid, userID);
        	
        } else
        { 
        	//изменяем значение        	
            contractParameterManager.setAddressParam(cid, pid, value, userID);
        }
        
        // The comment is rebuilt after the parameter change, so it reflects the stored or removed
        // address.
        new CommentPatternManager(con).updateContractComment(cid);

        // The change event is added only after the store and the comment update have finished
        // without an exception.
        EventProcessor.getProcessor().addEvent(new ContractParamChangedEvent(userID, cid, pid, value));
    }
}
