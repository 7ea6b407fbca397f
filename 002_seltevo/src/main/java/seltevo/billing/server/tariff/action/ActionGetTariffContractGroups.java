package seltevo.billing.server.tariff.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.tariff.bean.TariffPlan;
import seltevo.billing.server.tariff.bean.TariffPlanManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Contract groups a tariff plan is offered to: the numbers of the bits set in its group mask (gr),
 * comma separated, as the values attribute of "active". UpdateTariffPlan stores the same list as
 * the mask.
 */
public class ActionGetTariffContractGroups
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int tpid = getIntParameter( "tpid", 0 );
		StringBuilder values = new StringBuilder();
		TariffPlan plan = tpid > 0 ? new TariffPlanManager( con ).getTariffPlan( tpid ) : null;
		if( plan != null )
		{
			long groups = plan.getGroups();
			for( int i = 0; i < 64; i++ )
			{
				if( (groups & (1L << i)) != 0 )
				{
					if( values.length() > 0 )
					{
						values.append( "," );
					}
					values.append( i );
				}
			}
		}
		Element active = createElement( rootNode, "active" );
		active.setAttribute( "values", values.toString() );
	}
}
