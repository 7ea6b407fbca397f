package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.balance.common.bean.PaymentType;
import ru.seltevo.common.model.IdTitle;

/**
 * The trees of payment and charge types (contract_payment_types, contract_charge_types): type 0
 * is a type, any other a folder; up is the parent folder (0 - the root); flag 1 marks a type
 * that only the system uses (not for payments and charges entered by hand).
 */
public class PaymentAndChargeTypeManager
{
	private static final String PAYMENT_TYPES = "contract_payment_types";
	private static final String CHARGE_TYPES = "contract_charge_types";

	private Connection con;

	/** a row of a types table */
	private static class Node
	{
		int id;
		String title;
		int flag;
		int type;
		int up;
	}

	public PaymentAndChargeTypeManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The payment types (no folders) with this flag, or all of them when flag is null, by title.
	 */
	public List<IdTitle> getPaymentTypes( Integer flag )
		throws SQLException
	{
		return getTypes( PAYMENT_TYPES, flag );
	}

	/**
	 * The charge types (no folders) with this flag, or all of them when flag is null, by title.
	 */
	public List<IdTitle> getChargeTypes( Integer flag )
		throws SQLException
	{
		return getTypes( CHARGE_TYPES, flag );
	}

	/**
	 * The payment types tree: every folder and the types with this flag (and among ids, unless
	 * ids is null); each node names its parent.
	 */
	public List<PaymentType> getPaymentTypes( int flag, Set<Integer> ids )
		throws SQLException
	{
		List<PaymentType> result = new ArrayList<PaymentType>();
		for( Node node : getTree( PAYMENT_TYPES, flag, ids ) )
		{
			PaymentType item = new PaymentType();
			item.setId( node.id );
			item.setTitle( node.title );
			item.setFlag( node.flag );
			item.setType( node.type );
			item.setParent( node.up );
			result.add( item );
		}
		return result;
	}

	/**
	 * The charge types tree, as getPaymentTypes(int, Set).
	 */
	public List<ChargeType> getChargeTypes( int flag, Set<Integer> ids )
		throws SQLException
	{
		List<ChargeType> result = new ArrayList<ChargeType>();
		for( Node node : getTree( CHARGE_TYPES, flag, ids ) )
		{
			ChargeType item = new ChargeType();
			item.setId( node.id );
			item.setTitle( node.title );
			item.setFlag( node.flag );
			item.setType( node.type );
			item.setParent( node.up );
			result.add( item );
		}
		return result;
	}

	/**
	 * The title of the payment type, "" for an unknown id.
	 */
	public String getPaymentTitleByID( int id )
		throws SQLException
	{
		return getTitle( PAYMENT_TYPES, id );
	}

	/**
	 * The title of the charge type, "" for an unknown id.
	 */
	public String getChargeTitleByID( int id )
		throws SQLException
	{
		return getTitle( CHARGE_TYPES, id );
	}

	private List<IdTitle> getTypes( String table, Integer flag )
		throws SQLException
	{
		List<IdTitle> result = new ArrayList<IdTitle>();
		String query = "SELECT id, title FROM " + table + " WHERE type=0" + (flag != null ? " AND flag=?" : "") + " ORDER BY title";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( flag != null )
			{
				ps.setInt( 1, flag );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}
		return result;
	}

	private List<Node> getTree( String table, int flag, Set<Integer> ids )
		throws SQLException
	{
		List<Node> result = new ArrayList<Node>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, flag, type, up FROM " + table + " ORDER BY title" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Node node = new Node();
				node.id = rs.getInt( 1 );
				node.title = rs.getString( 2 );
				node.flag = rs.getInt( 3 );
				node.type = rs.getInt( 4 );
				node.up = rs.getInt( 5 );
				// folders always, the callers drop the ones left empty
				if( node.type != 0 || (node.flag == flag && (ids == null || ids.contains( node.id ))) )
				{
					result.add( node );
				}
			}
		}
		return result;
	}

	private String getTitle( String table, int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM " + table + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString( 1 ) : "";
		}
	}
}
