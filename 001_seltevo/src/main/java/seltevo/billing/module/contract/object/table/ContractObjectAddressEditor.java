/*
 * Adapts the contract address editor to contract objects: the address parameter is loaded and
 * saved under the object id given to setObjectID, which has to be set before setData runs.
 * Clearing sends an update carrying only object and param, then reloads the form.
 */
package seltevo.billing.module.contract.object.table;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ContractObjectAddressEditor extends seltevo.billing.module.contract.AddressEditor
{
	private static final long serialVersionUID = 1L;

	private String objectID;

	public void setObjectID(String value)
	{
		objectID = value;
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule("contract.object");
		request.setAction("AddressParamValueGet");
		request.setAttribute("object", objectID);
		request.setAttribute("param", id);

		editMode = MODE_ADDRESS;
		setDocument(getDocument(request));
		clearHouseSearchPanel();
	}

	@Override
	protected void deleteAddress()
	{
		Request request = new Request();
		request.setAttribute("object", objectID);
		request.setAttribute("param", id);
		request.setModule(module);
		request.setAction("AddressParamValueUpdate");
		// Only on success is the cleared flag set and the form reloaded from the server.
		if(ClientUtils.checkStatus(this, getDocument(request)))
		{
			addressCleared = true;
			setData();
		}
	}

	@Override
	protected boolean updateAddressParameter()
	{
		Request request = new Request();
		request.setModule("contract.object");
		request.setAttribute("object", objectID);
		request.setAttribute("param", id);

		request.setModule(module);
		request.setAction("AddressParamValueUpdate");
		setAddressDataToRequest(request);
		boolean result = ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request));
		// The tree update event is published whether or not the save succeeded, using the
		// inherited mid and cid.
		EventBus.publish(new UpdateContractTreeEvent(mid, cid));
		return result;
	}

}
