package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Map;

/**
 * A request passed through a module tariff tree: the request parameters say what is asked
 * (e.g. "action" "calculate" or "reset", "cid", "sid", "time", "amount"), the nodes that take
 * the request accept it and put their answer (e.g. "cost", "divisor", "costAmount") into the
 * response parameters.
 */
public class TariffRequest
{
	private final Map<String, Object> requestParams = new HashMap<String, Object>();
	private final Map<String, Object> responseParams = new HashMap<String, Object>();
	private boolean accepted;

	public void setRequestParam( String name, Object value )
	{
		requestParams.put( name, value );
	}

	public Object getRequestParam( String name )
	{
		return requestParams.get( name );
	}

	public void setResponseParam( String name, Object value )
	{
		responseParams.put( name, value );
	}

	public Object getResponseParam( String name )
	{
		return responseParams.get( name );
	}

	/**
	 * Marks the request as taken by a node; the tree stops passing it on.
	 */
	public void setAccepted( boolean accepted )
	{
		this.accepted = accepted;
	}

	public boolean wasAccepted()
	{
		return accepted;
	}
}
