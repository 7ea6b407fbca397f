package seltevo.billing.common.cache;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Server side of the document cache. A request may name cached documents in its parameter
 * "cache" (keys separated by commas); they are added to the response as
 * {@code <cache><document key="...">...</document></cache>}.
 * <p>
 * A key is the class name of its {@link CacheDocumentLoader}, optionally followed by ':' and
 * an argument for the loader, e.g. "some.pkg.ListLoader:5". A document is loaded on first use
 * and then kept.
 */
public class CacheManager
{
	private static final Logger log = Logger.getLogger( CacheManager.class );

	private static final CacheManager cacheManager = new CacheManager();

	private final Map<String, Document> documents = new HashMap<String, Document>();

	public static CacheManager getCacheManager()
	{
		return cacheManager;
	}

	/**
	 * Adds the documents asked for by the request to rootNode. A document that fails to load is
	 * logged and left out.
	 */
	public void getXML( Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
		ServletContext servletContext )
	{
		String keys = request.getParameter( "cache" );
		if( keys == null || keys.trim().length() == 0 )
		{
			return;
		}

		Document owner = rootNode.getOwnerDocument();
		Element cacheNode = owner.createElement( "cache" );
		rootNode.appendChild( cacheNode );

		for( String key : keys.split( "," ) )
		{
			key = key.trim();
			if( key.length() == 0 )
			{
				continue;
			}

			try
			{
				Document document = getDocument( key, setup, request, response, servletContext );
				cacheNode.appendChild( owner.importNode( document.getDocumentElement(), true ) );
			}
			catch( Exception e )
			{
				log.error( "Error loading cached document " + key, e );
			}
		}
	}

	private synchronized Document getDocument( String key, Setup setup, HttpServletRequest request,
		HttpServletResponse response, ServletContext servletContext )
		throws Exception
	{
		Document document = documents.get( key );
		if( document == null )
		{
			int pos = key.indexOf( ':' );
			String className = pos > 0 ? key.substring( 0, pos ) : key;
			CacheDocumentLoader loader = Class.forName( className ).asSubclass( CacheDocumentLoader.class )
				.getDeclaredConstructor().newInstance();

			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement( "document" );
			root.setAttribute( "key", key );
			document.appendChild( root );

			loader.loadDocument( key, setup, root, request, response, servletContext );
			documents.put( key, document );
		}
		return document;
	}
}
