package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.script.bean.event.Event;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Server side of a billing module: the class "<pack_server>.Module" of an installed module.
 * Every method that gets a mid works for that one instance of the module.
 */
public interface ApplicationModule
{
	/**
	 * Packages (with the trailing dot) searched for the module's Action classes.
	 */
	public String[] getPackages();

	/**
	 * Called once at server start with the JNDI context of the module instance, which already
	 * holds the instance under "module".
	 */
	public void start( Context ctx )
		throws NamingException;

	/**
	 * Prepares the module before it is used with this connection.
	 */
	public void init( Connection con )
		throws SQLException;

	/**
	 * Handles an event of the contract for the module instance mid.
	 */
	public void moduleAction( Connection con, int mid, Event event )
		throws SQLException, BGException;

	/**
	 * Closes the contract's service in the module instance mid.
	 */
	public void lockService( Connection con, int mid, Contract contract )
		throws SQLException, BGException;

	/**
	 * Opens the contract's service in the module instance mid again.
	 */
	public void unlockService( Connection con, int mid, Contract contract )
		throws SQLException, BGException;

	/**
	 * Text shown for the contract in the contract's module list.
	 */
	public String getStatus( Connection con, int mid, int cid )
		throws SQLException, BGException;

	/**
	 * Entities the module instance keeps for the contract object, or null when it has none.
	 */
	public List<ModuleEntity> getObjectEntities( Connection con, int mid, int objectId )
		throws SQLException, BGException;
}
