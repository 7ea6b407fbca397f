package ru.seltevo.bgbilling.kernel.directory.api.server;

import seltevo.billing.common.BGException;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryFactory;
import ru.seltevo.common.model.IdTitle;

/**
 * Server directories on a database connection. The records of a class are kept by its DAO: the
 * class of the same name with "Dao" appended, in the server package matching the record's common
 * one (...common.bean.EntitySpec -> ...server.bean.EntitySpecDao), made with (Connection, int mid) or
 * (Connection) and implementing Directory. Every change made through a directory from here moves
 * the class version on, so cached directories of that class reload.
 */
public class ServerDirectoryFactory
	extends DirectoryFactory
{
	/**
	 * The directory of clazz records for module mid on con; with cached its reads come from the
	 * shared cache of the class and module.
	 */
	public static <K extends IdTitle> Directory<K> newDirectory( Class<K> clazz, Connection con, int mid, boolean cached )
		throws BGException
	{
		Directory<K> support = newSupport( clazz, con, mid );
		if( cached )
		{
			PropertyChangeListener listener = evt -> changed( clazz );
			return newCachedView( clazz, mid, support, listener, false );
		}
		return new ChangeNotifier<K>( clazz, support );
	}

	/**
	 * Gives the class a new version, later than the one known.
	 */
	private static synchronized void changed( Class<?> clazz )
	{
		setVersion( clazz, Math.max( getVersion( clazz ) + 1, System.currentTimeMillis() ) );
	}

	@SuppressWarnings("unchecked")
	private static <K extends IdTitle> Directory<K> newSupport( Class<K> clazz, Connection con, int mid )
		throws BGException
	{
		String name = clazz.getName().replace( ".common.", ".server." ) + "Dao";
		try
		{
			Class<?> daoClass = Class.forName( name, true, clazz.getClassLoader() );
			if( !Directory.class.isAssignableFrom( daoClass ) )
			{
				throw new BGException( name + " is not a directory" );
			}

			Object dao;
			try
			{
				Constructor<?> constructor = daoClass.getConstructor( Connection.class, int.class );
				dao = constructor.newInstance( con, mid );
			}
			catch( NoSuchMethodException e )
			{
				dao = daoClass.getConstructor( Connection.class ).newInstance( con );
			}
			return (Directory<K>)dao;
		}
		catch( ReflectiveOperationException e )
		{
			throw new BGException( "No directory for " + clazz.getName() + ": " + name, e );
		}
	}

	/**
	 * Uncached directory: passes everything to the DAO and moves the class version on after a change.
	 */
	private static class ChangeNotifier<K extends IdTitle>
		implements Directory<K>
	{
		private final Class<K> clazz;
		private final Directory<K> support;

		ChangeNotifier( Class<K> clazz, Directory<K> support )
		{
			this.clazz = clazz;
			this.support = support;
		}

		@Override
		public K get( int id )
			throws BGException
		{
			return support.get( id );
		}

		@Override
		public K get( String title )
			throws BGException
		{
			return support.get( title );
		}

		@Override
		public List<K> list()
			throws BGException
		{
			return support.list();
		}

		@Override
		public void update( K k )
			throws BGException
		{
			support.update( k );
			changed( clazz );
		}

		@Override
		public int delete( int id )
			throws BGException
		{
			int result = support.delete( id );
			changed( clazz );
			return result;
		}
	}
}
