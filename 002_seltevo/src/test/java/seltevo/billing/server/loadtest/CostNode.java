package seltevo.billing.server.loadtest;

import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;

/**
 * Test tariff node (for ProgramJobsTest.t09_maxTrafficTask): takes a "calculate" request and answers the amount times its price (the node's data).
 */
public class CostNode
	implements TariffModuleTree.NodeProcessor
{
	private float price;

	@Override
	public void init( int nodeId, String type, String data )
	{
		price = Float.parseFloat( data );
	}

	@Override
	public boolean processRequest( TariffRequest request )
	{
		if( "calculate".equals( request.getRequestParam( "action" ) ) )
		{
			request.setResponseParam( "costAmount", ((Long)request.getRequestParam( "amount" )) * price );
			request.setAccepted( true );
		}
		return false;
	}
}
