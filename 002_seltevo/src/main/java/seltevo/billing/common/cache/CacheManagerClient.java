package seltevo.billing.common.cache;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client side of the document cache: keeps the documents the server sent in a response's
 * {@code <cache>} element (see {@link CacheManager}), by key.
 */
public class CacheManagerClient
{
	private static final CacheManagerClient cacheManager = new CacheManagerClient();

	private final Map<String, Document> documents = new HashMap<String, Document>();

	public static CacheManagerClient getCacheManager()
	{
		return cacheManager;
	}

	/**
	 * The document key: taken from doc and kept when doc carries it, otherwise the copy kept from
	 * an earlier response; null when it was never received.
	 */
	public synchronized Document getDocument( Document doc, String key )
	{
		if( doc != null )
		{
			NodeList list = doc.getElementsByTagName( "document" );
			for( int i = 0; i < list.getLength(); i++ )
			{
				Element element = (Element)list.item( i );
				if( key.equals( element.getAttribute( "key" ) ) && "cache".equals( element.getParentNode().getNodeName() ) )
				{
					documents.put( key, copy( element ) );
					break;
				}
			}
		}
		return documents.get( key );
	}

	private static Document copy( Element element )
	{
		try
		{
			Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			result.appendChild( result.importNode( element, true ) );
			return result;
		}
		catch( ParserConfigurationException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
