package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;

/**
 * All users of the billing by id, kept in memory; read at server start and again whenever a user
 * is changed.
 */
public class UserMap
{
	private static final Logger log = Logger.getLogger( UserMap.class );

	private static volatile Map<Integer, User> users = new HashMap<Integer, User>();

	public static void initUserMap( Setup setup )
	{
		Connection con = setup.getDBConnectionFromPool();
		if( con == null )
		{
			log.error( "Users not loaded: no database connection" );
			return;
		}
		try
		{
			initUserMap( con );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	public static void initUserMap( Connection con )
	{
		Map<Integer, User> map = new HashMap<Integer, User>();
		for( User user : new UserManager( con ).getUserList() )
		{
			map.put( user.getID(), user );
		}
		users = map;
	}

	/**
	 * The user with this id, or null when there is none. Id 0 (the server itself: scheduler,
	 * programs) and -1 (a subscriber in the web cabinet) have no row; they get a user of that name.
	 */
	public static User getUser( int id )
	{
		User user = users.get( id );
		if( user == null && (id == 0 || id == -1) )
		{
			user = new User();
			user.setID( id );
			user.setName( id == 0 ? "Система" : "Абонент" );
		}
		return user;
	}
}
