package seltevo.billing.module.common;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import seltevo.billing.common.Writable;

/**
 * A request to the server: the module, the action and the action's own parameters, sent by
 * TransferData as HTTP parameters in the order they were set.
 */
public class Request
	implements Cloneable
{
	private LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public void setModule( String module )
	{
		setAttribute( "module", module );
	}

	public void setAction( String action )
	{
		setAttribute( "action", action );
	}

	/** Module instance id, parameter "mid". */
	public void setModuleID( int mid )
	{
		setAttribute( "mid", mid );
	}

	public void setModuleID( String mid )
	{
		setAttribute( "mid", mid );
	}

	/** Contract id, parameter "cid". */
	public void setContractID( int cid )
	{
		setAttribute( "cid", cid );
	}

	public void setContractID( String cid )
	{
		setAttribute( "cid", cid );
	}

	public void setContractId( int cid )
	{
		setContractID( cid );
	}

	public void setPageIndex( int pageIndex )
	{
		setAttribute( "pageIndex", pageIndex );
	}

	public void setPageSize( int pageSize )
	{
		setAttribute( "pageSize", pageSize );
	}

	/** The page the panel shows and its size. */
	public void setPage( BGControlPanelPages pagePanel )
	{
		setPageIndex( pagePanel.getPageIndex() );
		setPageSize( pagePanel.getPageSize() );
	}

	/** Period bounds as the server reads them: "date1" and "date2" (dd.MM.yyyy). */
	public void setPeriod( String date1, String date2 )
	{
		setAttribute( "date1", date1 );
		setAttribute( "date2", date2 );
	}

	/**
	 * Any value is sent as its string form, a Date as "dd.MM.yyyy HH:mm:ss" and a Writable by
	 * writing it when the request is sent. A null value removes the parameter.
	 */
	public void setAttribute( String name, Object value )
	{
		if( value == null )
		{
			params.remove( name );
		}
		else
		{
			params.put( name, value );
		}
	}

	/**
	 * Writes the parameters as "&name=value" pairs, URL-encoded in the given charset.
	 */
	void write( Writer out, String charset )
		throws IOException
	{
		for( Map.Entry<String, Object> e : params.entrySet() )
		{
			out.write( '&' );
			out.write( URLEncoder.encode( e.getKey(), charset ) );
			out.write( '=' );
			out.write( URLEncoder.encode( valueToString( e.getValue() ), charset ) );
		}
	}

	private static String valueToString( Object value )
		throws IOException
	{
		if( value instanceof Date )
		{
			return new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( (Date)value );
		}
		if( value instanceof Writable )
		{
			// Only Writer targets are used by the callers.
			StringWriter writer = new StringWriter();
			((Writable)value).write( writer );
			return writer.toString();
		}
		return String.valueOf( value );
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public Object clone()
	{
		try
		{
			Request copy = (Request)super.clone();
			copy.params = (LinkedHashMap<String, Object>)params.clone();
			return copy;
		}
		catch( CloneNotSupportedException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
