package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Memos of contracts (table contract_comment).
 */
public class ContractMemoManager
{
	private static final String SELECT_MEMO = "SELECT id, cid, uid, subject, comment, dt, visibled FROM contract_comment";

	private Connection con;

	public ContractMemoManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The memo, or null when there is none with this id.
	 */
	public ContractMemo getMemo( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_MEMO + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readMemo( rs ) : null;
		}
	}

	/**
	 * Memos of the contract, newest first; with onlyVisible only those the subscriber may see.
	 */
	public List<ContractMemo> getMemoList( int cid, boolean onlyVisible )
		throws SQLException
	{
		List<ContractMemo> result = new ArrayList<ContractMemo>();
		String query = SELECT_MEMO + " WHERE cid=?" + (onlyVisible ? " AND visibled=1" : "") + " ORDER BY dt DESC, id DESC";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readMemo( rs ) );
			}
		}
		return result;
	}

	/**
	 * Memos of the contract shown to the subscriber in the web cabinet.
	 */
	public List<ContractMemo> getUserMemoList( int cid )
		throws SQLException
	{
		return getMemoList( cid, true );
	}

	/**
	 * Stores the memo: id 0 or below adds it (the memo gets its new id), any other id changes it.
	 * The time is the memo's own or, when it has none, now.
	 */
	public void updateMemo( ContractMemo memo )
		throws SQLException
	{
		Timestamp time = memo.getTime() != null ? new Timestamp( memo.getTime().getTime() ) : new Timestamp( System.currentTimeMillis() );
		if( memo.getId() <= 0 )
		{
			String query = "INSERT INTO contract_comment (cid, uid, subject, comment, dt, visibled) VALUES (?, ?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				setFields( ps, memo, time );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					memo.setId( rs.getInt( 1 ) );
				}
			}
		}
		else
		{
			String query = "UPDATE contract_comment SET cid=?, uid=?, subject=?, comment=?, dt=?, visibled=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				setFields( ps, memo, time );
				ps.setInt( 7, memo.getId() );
				ps.executeUpdate();
			}
		}
		memo.setTime( time );
	}

	/**
	 * Deletes the memo with this id of the contract.
	 */
	public void deleteMemo( int id, int cid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_comment WHERE id=? AND cid=?" ) )
		{
			ps.setInt( 1, id );
			ps.setInt( 2, cid );
			ps.executeUpdate();
		}
	}

	private static void setFields( PreparedStatement ps, ContractMemo memo, Timestamp time )
		throws SQLException
	{
		ps.setInt( 1, memo.getContractId() );
		ps.setInt( 2, memo.getUserId() );
		ps.setString( 3, memo.getSubject() != null ? memo.getSubject() : "" );
		ps.setString( 4, memo.getComment() != null ? memo.getComment() : "" );
		ps.setTimestamp( 5, time );
		ps.setInt( 6, memo.isVisibled() ? 1 : 0 );
	}

	private static ContractMemo readMemo( ResultSet rs )
		throws SQLException
	{
		ContractMemo memo = new ContractMemo();
		memo.setId( rs.getInt( 1 ) );
		memo.setContractId( rs.getInt( 2 ) );
		memo.setUserId( rs.getInt( 3 ) );
		memo.setSubject( rs.getString( 4 ) );
		memo.setComment( rs.getString( 5 ) );
		Timestamp time = rs.getTimestamp( 6 );
		memo.setTime( time != null ? new java.util.Date( time.getTime() ) : null );
		memo.setVisibled( rs.getInt( 7 ) == 1 );
		return memo;
	}
}
