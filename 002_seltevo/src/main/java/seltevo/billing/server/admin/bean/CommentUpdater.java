package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.task.bean.RunTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * One-time task: makes again the comments of all contracts whose comment pattern is the given
 * one (contract.title_pattern_id), after the pattern was changed or given to contracts.
 */
public class CommentUpdater
	extends RunTask
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger( CommentUpdater.class );

	/** contract_comment_patterns.id */
	private int patternId;

	public CommentUpdater( int patternId )
	{
		this.patternId = patternId;
	}

	@Override
	public String getDescription()
	{
		return "Обновление комментариев договоров по шаблону " + patternId;
	}

	@Override
	public void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			List<Integer> contracts = new ArrayList<Integer>();
			try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE title_pattern_id=?" ) )
			{
				ps.setInt( 1, patternId );
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					contracts.add( rs.getInt( 1 ) );
				}
			}

			CommentPatternManager manager = new CommentPatternManager( con );
			for( int cid : contracts )
			{
				manager.updateContractComment( cid );
			}
			logger.info( "Comments of " + contracts.size() + " contracts updated by pattern " + patternId );
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	@Override
	public String toString()
	{
		return getDescription();
	}
}
