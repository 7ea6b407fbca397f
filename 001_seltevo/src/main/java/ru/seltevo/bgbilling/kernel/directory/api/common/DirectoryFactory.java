package ru.seltevo.bgbilling.kernel.directory.api.common;

import seltevo.billing.common.BGException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.model.IdTitle;

/**
 * Base of the client and server directory factories. Keeps the known version of each directory
 * class and one cache of records per class and module. A cached view reads from that cache and
 * reloads it from its support directory when the class version changed since the load, when a
 * reload was asked for, or after a change made through a view.
 */
public abstract class DirectoryFactory
{
	/** class -> last known version of its directory */
	private static final Map<Class<?>, Long> versions = new HashMap<Class<?>, Long>();

	/** class -> module -> cached records */
	private static final Map<Class<?>, Map<Integer, Cache<?>>> caches = new HashMap<Class<?>, Map<Integer, Cache<?>>>();

	/**
	 * True when version is a real version (above zero) and equals the one known for the class, so
	 * the caller already holds the current records.
	 */
	protected static boolean checkVersion( Class<?> clazz, long version )
	{
		return version > 0 && version == getVersion( clazz );
	}

	protected static void setVersion( Class<?> clazz, long version )
	{
		synchronized( versions )
		{
			versions.put( clazz, version );
		}
	}

	/**
	 * Known version of the class's directory, 0 when none was set.
	 */
	protected static long getVersion( Class<?> clazz )
	{
		synchronized( versions )
		{
			Long version = versions.get( clazz );
			return version != null ? version : 0L;
		}
	}

	/**
	 * A view over the cache of clazz records for module mid; support reads and stores the records,
	 * listener hears of every change made through the view. With update the cache is reloaded on
	 * the next read.
	 */
	@SuppressWarnings("unchecked")
	protected static <K extends IdTitle> Directory<K> newCachedView( Class<K> clazz, int mid, Directory<K> support, PropertyChangeListener listener, boolean update )
	{
		Cache<K> cache;
		synchronized( caches )
		{
			Map<Integer, Cache<?>> byModule = caches.get( clazz );
			if( byModule == null )
			{
				caches.put( clazz, byModule = new HashMap<Integer, Cache<?>>() );
			}
			cache = (Cache<K>)byModule.get( mid );
			if( cache == null )
			{
				byModule.put( mid, cache = new Cache<K>() );
			}
		}

		if( update )
		{
			cache.invalidate();
		}

		return new CachedView<K>( clazz, support, listener, cache );
	}

	/**
	 * Records of one class and module with the class version they were loaded at.
	 */
	private static class Cache<K extends IdTitle>
	{
		private List<K> list;
		private long version;

		synchronized void invalidate()
		{
			list = null;
		}

		/**
		 * The cached records, loaded from support first when needed.
		 */
		synchronized List<K> get( Class<K> clazz, Directory<K> support )
			throws BGException
		{
			long current = getVersion( clazz );
			if( list == null || version != current )
			{
				list = support.list();
				version = current;
			}
			return list;
		}
	}

	private static class CachedView<K extends IdTitle>
		implements Directory<K>
	{
		private final Class<K> clazz;
		private final Directory<K> support;
		private final PropertyChangeListener listener;
		private final Cache<K> cache;

		CachedView( Class<K> clazz, Directory<K> support, PropertyChangeListener listener, Cache<K> cache )
		{
			this.clazz = clazz;
			this.support = support;
			this.listener = listener;
			this.cache = cache;
		}

		@Override
		public K get( int id )
			throws BGException
		{
			for( K k : cache.get( clazz, support ) )
			{
				if( k.getId() == id )
				{
					return k;
				}
			}
			return null;
		}

		@Override
		public K get( String title )
			throws BGException
		{
			for( K k : cache.get( clazz, support ) )
			{
				if( title.equals( k.getTitle() ) )
				{
					return k;
				}
			}
			return null;
		}

		@Override
		public List<K> list()
			throws BGException
		{
			return new ArrayList<K>( cache.get( clazz, support ) );
		}

		@Override
		public void update( K k )
			throws BGException
		{
			K old = k.getId() > 0 ? get( k.getId() ) : null;
			support.update( k );
			cache.invalidate();
			listener.propertyChange( new PropertyChangeEvent( this, "update", old, k ) );
		}

		@Override
		public int delete( int id )
			throws BGException
		{
			K old = get( id );
			int result = support.delete( id );
			cache.invalidate();
			listener.propertyChange( new PropertyChangeEvent( this, "delete", old, null ) );
			return result;
		}
	}
}
