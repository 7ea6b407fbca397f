package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Sends the queued mailing-list letters. A letter (mail_list_message) is queued for the lists
 * named in mail_temp (eid = mail_list.id, 0 = every list). It goes to each e-mail parameter
 * (contract_parameter_type_3) of an open contract subscribed to one of those lists or to their
 * sublists (contract_parameter_type_3_mail, mailid 0 = every list); then its queue rows are
 * removed and the letter stays as a template.
 */
public class TaskMailSender
	extends TaskBase
{
	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача рассылки писем по спискам рассылки.";
	}

	@Override
	protected boolean initTask()
	{
		return true;
	}

	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT id, subject, text FROM mail_list_message WHERE id IN (SELECT id FROM mail_temp) ORDER BY id" );
			try
			{
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					sendLetter( con, rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) );
				}
			}
			finally
			{
				ps.close();
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	private void sendLetter( Connection con, int id, String subject, String text )
		throws SQLException
	{
		Set<Integer> lists = new LinkedHashSet<Integer>();
		PreparedStatement ps = con.prepareStatement( "SELECT eid FROM mail_temp WHERE id=?" );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			lists.add( rs.getInt( 1 ) );
		}
		ps.close();

		StringBuilder query = new StringBuilder( "SELECT e.email FROM contract_parameter_type_3 AS e" )
			.append( " INNER JOIN contract ON contract.id=e.cid AND contract.del=0" )
			.append( " AND contract.date1<=CURDATE() AND (contract.date2 IS NULL OR contract.date2>=CURDATE())" )
			.append( " WHERE EXISTS (SELECT * FROM contract_parameter_type_3_mail AS m WHERE m.eid=e.id" );
		List<Integer> ids = new ArrayList<Integer>();
		if( !lists.contains( 0 ) )
		{
			ids.addAll( withSublists( con, lists ) );
			query.append( " AND (m.mailid=0" );
			if( !ids.isEmpty() )
			{
				query.append( " OR m.mailid IN (" );
				for( int i = 0; i < ids.size(); i++ )
				{
					query.append( i > 0 ? ",?" : "?" );
				}
				query.append( ')' );
			}
			query.append( ')' );
		}
		query.append( ')' );

		MailMsg mail = new MailMsg( setup );
		int count = 0;
		ps = con.prepareStatement( query.toString() );
		for( int i = 0; i < ids.size(); i++ )
		{
			ps.setInt( i + 1, ids.get( i ) );
		}
		rs = ps.executeQuery();
		while( rs.next() )
		{
			String email = rs.getString( 1 );
			if( email != null && email.trim().length() > 0 )
			{
				mail.sendMessage( email.trim(), subject, text );
				count++;
			}
		}
		ps.close();
		log.info( "Letter " + id + " sent to " + count + " subscribers" );

		ps = con.prepareStatement( "DELETE FROM mail_temp WHERE id=?" );
		ps.setInt( 1, id );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * The given lists and every list below them in the mail_list tree.
	 */
	private List<Integer> withSublists( Connection con, Set<Integer> lists )
		throws SQLException
	{
		List<Integer> result = new ArrayList<Integer>( lists );
		PreparedStatement ps = con.prepareStatement( "SELECT id FROM mail_list WHERE up=?" );
		for( int i = 0; i < result.size(); i++ )
		{
			ps.setInt( 1, result.get( i ) );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				if( !result.contains( rs.getInt( 1 ) ) )
				{
					result.add( rs.getInt( 1 ) );
				}
			}
			rs.close();
		}
		ps.close();
		return result;
	}
}
