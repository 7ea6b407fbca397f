package seltevo.billing.module.contract;

/**
 * Editor of one contract parameter (address, e-mail, service persons, list, phone) shown below the
 * parameter table of ContractParamPanel. The panel sets the contract (setContractId) and the
 * parameter id (setID), loads the value with setData and saves it with updateData. Editors are
 * built through initAsync shortly after the panel; showing one waits for that to finish.
 */
public abstract class ParameterEditor
	extends AsyncPanel
{
	/**
	 * Saves the edited value; true only when the server accepted it, so the editor can be closed.
	 */
	public abstract boolean updateData();
}
