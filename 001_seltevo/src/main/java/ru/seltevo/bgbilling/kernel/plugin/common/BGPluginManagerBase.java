package ru.seltevo.bgbilling.kernel.plugin.common;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Common part of the client and server plugin managers: invokeable points and extensions of the
 * active plugins.
 */
public abstract class BGPluginManagerBase
{
	private static final Logger log = Logger.getLogger( BGPluginManagerBase.class );

	/**
	 * Class-path resource of a client plugin's descriptor (root element "plugin"); every plugin jar
	 * holds one. Not plain "plugin.xml", which libraries carry for other purposes.
	 */
	public static final String PLUGIN_DESCRIPTOR = "META-INF/billing-plugin.xml";

	/**
	 * The manager of this program (set by the subclass's getManager_2).
	 */
	protected static BGPluginManagerBase ourInstance = null;

	/**
	 * Point interface -> its implementations in the active plugins. Subclasses clear it whenever
	 * the set of active plugins changes.
	 */
	protected final Map<Class<?>, List<?>> casheInvokeablePoints = new HashMap<Class<?>, List<?>>();

	/**
	 * Descriptors of all plugins on the class path.
	 */
	public List<URL> getPlugins()
	{
		try
		{
			ClassLoader loader = BGPluginManagerBase.class.getClassLoader();
			return Collections.list( loader.getResources( PLUGIN_DESCRIPTOR ) );
		}
		catch( IOException e )
		{
			log.error( e.getMessage(), e );
			return new ArrayList<URL>();
		}
	}

	/**
	 * Plugins whose implementations of the point are called.
	 */
	public abstract <T> Collection<? extends BGPluginBase> getPluginsForInvokeablePoints( Class<T> point );

	/**
	 * The active plugin with this id, or null.
	 */
	public abstract BGPluginBase getPlugin( String id );

	/**
	 * Active plugins by id.
	 */
	public abstract Map<String, ? extends BGPluginBase> getPluginsMap();

	/**
	 * Implementations of the point interface in the plugins of getPluginsForInvokeablePoints. The
	 * list is kept until the plugin set changes; reload builds it anew.
	 */
	@SuppressWarnings("unchecked")
	public <T> Collection<T> getInvokeablePoints( Class<T> point, boolean reload )
	{
		synchronized( casheInvokeablePoints )
		{
			List<?> points = casheInvokeablePoints.get( point );
			if( points == null || reload )
			{
				points = buildInvokeablePointList( point, getPluginsForInvokeablePoints( point ) );
				casheInvokeablePoints.put( point, points );
			}
			return (Collection<T>)points;
		}
	}

	/**
	 * Implementations of the point interface in the given plugins, in their order; plugins without
	 * one (and null entries) are skipped.
	 */
	public static <T> List<T> buildInvokeablePointList( Class<T> point, Collection<? extends BGPluginBase> plugins )
	{
		List<T> result = new ArrayList<T>();
		for( BGPluginBase plugin : plugins )
		{
			if( plugin != null )
			{
				T p = plugin.getInvokeablePoint( point );
				if( p != null )
				{
					result.add( p );
				}
			}
		}
		return Collections.unmodifiableList( result );
	}

	/**
	 * Extensions of the active plugins for the point (usually a class name).
	 */
	public List<BGPlugInElement> extensionListForPoint( String point )
	{
		List<BGPlugInElement> result = new ArrayList<BGPlugInElement>();
		for( BGPluginBase plugin : getPluginsMap().values() )
		{
			result.addAll( plugin.getExtensions( point ) );
		}
		return result;
	}
}
