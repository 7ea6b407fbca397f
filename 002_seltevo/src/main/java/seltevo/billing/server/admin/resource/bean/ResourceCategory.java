package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * A node of a module's resource category tree (table &lt;kind&gt;_resource_category_&lt;mid&gt;:
 * id, parent_id, title, comment; parent_id 0 = top level).
 */
public abstract class ResourceCategory<C extends ResourceCategory<C>>
{
	private int id;
	private int parentId;
	private String title;
	private String comment;
	private List<C> subCategories = new ArrayList<C>();

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getParentId()
	{
		return parentId;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * The child categories, never null.
	 */
	public List<C> getSubCategories()
	{
		return subCategories;
	}

	/**
	 * Reads and writes one category table; the number and IP category managers differ only in
	 * the table and the bean they create.
	 */
	public abstract static class CategoryManager<C extends ResourceCategory<C>>
	{
		private static final Logger log = Logger.getLogger( CategoryManager.class );

		protected Connection con;
		protected String tableName;

		protected CategoryManager( Connection con, String tableName )
		{
			this.con = con;
			this.tableName = tableName;
		}

		protected abstract C newCategory();

		/**
		 * Top-level categories, each with its children attached, ordered by title. A category
		 * whose parent is missing is shown at the top level. Errors are logged and give what was
		 * read so far.
		 */
		public List<C> getCategoryTree()
		{
			List<C> result = new ArrayList<C>();
			try
			{
				List<C> all = new ArrayList<C>();
				Map<Integer, C> byId = new HashMap<Integer, C>();
				Statement st = con.createStatement();
				try
				{
					ResultSet rs = st.executeQuery( "SELECT * FROM " + tableName + " ORDER BY title" );
					while( rs.next() )
					{
						C category = getCategoryFromRs( rs );
						all.add( category );
						byId.put( category.getId(), category );
					}
				}
				finally
				{
					st.close();
				}

				for( C category : all )
				{
					C parent = byId.get( category.getParentId() );
					if( parent == null || parent == category )
					{
						result.add( category );
					}
					else
					{
						parent.getSubCategories().add( category );
					}
				}
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
			return result;
		}

		/**
		 * The category with this id (without children), or null.
		 */
		public C getCategory( int id )
			throws SQLException
		{
			C result = null;
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = getCategoryFromRs( rs );
			}
			ps.close();
			return result;
		}

		/**
		 * An id of 0 or less adds the category and stores the new id in it; otherwise the row with
		 * that id is overwritten.
		 */
		public void updateCategory( C category )
			throws SQLException
		{
			PreparedStatement ps;
			if( category.getId() <= 0 )
			{
				ps = con.prepareStatement( "INSERT INTO " + tableName + " (parent_id, title, comment) VALUES (?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS );
			}
			else
			{
				ps = con.prepareStatement( "UPDATE " + tableName + " SET parent_id=?, title=?, comment=? WHERE id=?" );
				ps.setInt( 4, category.getId() );
			}
			ps.setInt( 1, category.getParentId() );
			ps.setString( 2, category.getTitle() );
			ps.setString( 3, category.getComment() );
			ps.executeUpdate();
			if( category.getId() <= 0 )
			{
				category.setId( ServerUtils.lastInsertId( ps ) );
			}
			ps.close();
		}

		private C getCategoryFromRs( ResultSet rs )
			throws SQLException
		{
			C category = newCategory();
			category.setId( rs.getInt( "id" ) );
			category.setParentId( rs.getInt( "parent_id" ) );
			category.setTitle( rs.getString( "title" ) );
			category.setComment( rs.getString( "comment" ) );
			return category;
		}
	}
}
