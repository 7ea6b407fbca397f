package ru.seltevo.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Headers for sending a file to a browser.
 */
public class FileDownload
{
	private FileDownload()
	{
	}

	/**
	 * Value of the Content-Disposition header for a file name with any characters. Internet Explorer
	 * gets only the URL-encoded name; other browsers also get the RFC 5987 form (filename*).
	 */
	public static String getContentDisposition( HttpServletRequest request, String fileName, boolean inline )
	{
		String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
		StringBuilder result = new StringBuilder( inline ? "inline" : "attachment" );
		result.append( "; filename=\"" ).append( encoded ).append( '"' );

		String agent = request.getHeader( "User-Agent" );
		if( agent == null || !(agent.contains( "MSIE" ) || agent.contains( "Trident" )) )
		{
			result.append( "; filename*=UTF-8''" ).append( encoded );
		}
		return result.toString();
	}
}
