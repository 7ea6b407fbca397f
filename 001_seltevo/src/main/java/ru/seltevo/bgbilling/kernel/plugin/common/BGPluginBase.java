package ru.seltevo.bgbilling.kernel.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * A plugin read from its descriptor. The root element carries the attributes id, name and
 * version; each child element extension names in its attribute point what it extends. An
 * invokeable point is an extension whose point is the name of an interface, with the
 * implementing class in its attribute class, e.g.
 * &lt;extension point="ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer" class="a.b.Init"/&gt;.
 */
public class BGPluginBase
{
	private static final Logger log = Logger.getLogger( BGPluginBase.class );

	protected Document document = null;

	private String id = null;
	private String name = null;
	private String version = null;

	private ResourceBundle resourceBundle = null;

	private final Map<String, List<BGPlugInElement>> extensionMap = new HashMap<String, List<BGPlugInElement>>();

	/**
	 * Instances of the classes named by invokeable points, one per class, so a class that
	 * implements several points (e.g. init and destroy) is the same object for all of them.
	 */
	private final Map<String, Object> pointInstances = new HashMap<String, Object>();

	public void setDocument( Document document )
	{
		this.document = document;

		Element root = document.getDocumentElement();
		id = root.getAttribute( "id" );
		name = root.getAttribute( "name" );
		version = root.getAttribute( "version" );

		extensionMap.clear();
		for( Element extension : XMLUtils.selectElements( root, "extension" ) )
		{
			String point = extension.getAttribute( "point" );
			if( point.trim().length() > 0 )
			{
				List<BGPlugInElement> list = extensionMap.get( point );
				if( list == null )
				{
					list = new ArrayList<BGPlugInElement>();
					extensionMap.put( point, list );
				}
				list.add( new BGPlugInElement( this, extension ) );
			}
		}
	}

	public Document getDocument()
	{
		return document;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	public void setResourceBundle( ResourceBundle resourceBundle )
	{
		this.resourceBundle = resourceBundle;
	}

	/**
	 * The text of the key from the plugin's resource bundle, or the key itself when the bundle
	 * does not hold it.
	 */
	public String getResourceString( String key )
	{
		if( resourceBundle != null && key != null && resourceBundle.containsKey( key ) )
		{
			return resourceBundle.getString( key );
		}
		return key;
	}

	/**
	 * The plugin's extensions for the point, in descriptor order.
	 */
	public List<BGPlugInElement> getExtensions( String point )
	{
		List<BGPlugInElement> list = extensionMap.get( point );
		return list != null ? list : Collections.<BGPlugInElement>emptyList();
	}

	/**
	 * The plugin's implementation of the point interface, or null when the plugin declares none
	 * or its class cannot be made or does not implement the interface.
	 */
	public <T> T getInvokeablePoint( Class<T> point )
	{
		List<BGPlugInElement> list = extensionMap.get( point.getName() );
		if( list == null )
		{
			return null;
		}

		String className = list.get( 0 ).getElement().getAttribute( "class" );

		Object instance;
		synchronized( pointInstances )
		{
			instance = pointInstances.get( className );
			if( instance == null )
			{
				instance = Utils.newInstance( className, Object.class );
				if( instance == null )
				{
					log.error( "Plugin " + id + ": can't create " + className + " for " + point.getName() );
					return null;
				}
				pointInstances.put( className, instance );
			}
		}

		if( !point.isInstance( instance ) )
		{
			log.error( "Plugin " + id + ": " + className + " does not implement " + point.getName() );
			return null;
		}
		return point.cast( instance );
	}
}
