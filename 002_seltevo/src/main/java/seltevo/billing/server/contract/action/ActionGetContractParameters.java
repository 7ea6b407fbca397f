/*
 * Lists the contract parameters selected by a copy pattern, across nine parameter tables, as list
 * items under a "params" element. The setting contract.params.copy.<patternId> supplies pids. pids
 * is passed with each table name and that table's value column to
 * ContractParameterManager.getAllParams. addListItems appends the returned entries, keeping table
 * order.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.model.IdTitle;

public class ActionGetContractParameters extends ActionBase
{
	@Override
    public void doAction() throws BGException
	{
		int cid = getIntParameter( "cid", -1 );
		boolean filled = getBooleanParameter( "filled", false );
		int patternId = getIntParameter("patternId", -1);

		// Both ids must be positive; otherwise nothing is written, not even the params element.
		if( cid > 0 && patternId > 0)
		{
			// For patternId 3 the key read is contract.params.copy.3; a missing key yields null,
			// which is passed on unchanged.
			String pids = setup.get( "contract.params.copy." + patternId, null );

			Element params = createElement( this.rootNode, "params" );

			ContractParameterManager manager = new ContractParameterManager( this.con );

			// Each table keeps its value in a differently named column, so the column is passed
			// along with the table name; the call order fixes the order of items.
			List<IdTitle> paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_1", "val", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_2", "address", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_3", "email", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_4", "val2", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_5", "val", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_6", "val", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_7", "val", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_8", "val", pids );
			addListItems( paramsList, params );

			paramsList = manager.getAllParams( cid, filled, "contract_parameter_type_phone", "value", pids );
			addListItems( paramsList, params );
		}
	}

	/**
	 * Adds one item per entry from its id and title, in list order.
	 */
	private void addListItems( List<IdTitle> paramsList, Element params )
	{
		for( IdTitle idTitle : paramsList )
			addListItem( params, idTitle.getId(), idTitle.getTitle() );
	}
}
