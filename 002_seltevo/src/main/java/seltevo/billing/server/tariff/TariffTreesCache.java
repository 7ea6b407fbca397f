package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Module subtrees loaded for calculations, shared in the process by subtree id. A subtree is
 * loaded again when its lm or the lm of a subtree it extends has changed since it was loaded.
 */
public class TariffTreesCache
{
	private static final TariffTreesCache cache = new TariffTreesCache();

	private final Map<Integer, TariffModuleTree> trees = new HashMap<Integer, TariffModuleTree>();
	private long requests;
	private long loads;

	public static TariffTreesCache getCache()
	{
		return cache;
	}

	/**
	 * Subtree mtreeId with the processors of module's node types, null when there is none.
	 */
	public synchronized TariffModuleTree getTree( Connection con, String module, int mtreeId )
		throws SQLException
	{
		requests++;
		TariffModuleTree tree = trees.get( mtreeId );
		String stamp = TariffModuleTree.loadStamp( con, mtreeId );
		if( stamp == null )
		{
			trees.remove( mtreeId );
			return null;
		}
		if( tree == null || !stamp.equals( tree.getStamp() ) )
		{
			loads++;
			tree = TariffModuleTree.load( con, module, mtreeId );
			trees.put( mtreeId, tree );
		}
		return tree;
	}

	public synchronized void clearCache()
	{
		trees.clear();
	}

	/**
	 * e.g. "5 (requests: 120, loads: 7)".
	 */
	public synchronized String getCacheStatus()
	{
		return trees.size() + " (requests: " + requests + ", loads: " + loads + ")";
	}
}
