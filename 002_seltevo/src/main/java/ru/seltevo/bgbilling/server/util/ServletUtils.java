package ru.seltevo.bgbilling.server.util;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.Utils;

/**
 * Servlet request helpers.
 */
public class ServletUtils
{
	/**
	 * Address of the client. Behind a proxy the setting request.ip.header names the header holding
	 * it (e.g. X-Forwarded-For; its first address is taken); without that header, or the setting,
	 * the address the request came from.
	 */
	public static String getIpFromHeader( HttpServletRequest request, Setup setup )
	{
		String header = setup.get( "request.ip.header", null );
		if( Utils.notBlankString( header ) )
		{
			String value = request.getHeader( header.trim() );
			if( Utils.notBlankString( value ) )
			{
				int pos = value.indexOf( ',' );
				return ( pos < 0 ? value : value.substring( 0, pos ) ).trim();
			}
		}
		return request.getRemoteAddr();
	}
}
