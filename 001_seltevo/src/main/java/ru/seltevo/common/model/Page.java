package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * Paging of a list: page index counts from 1, a page size of 0 or less means no paging.
 */
public class Page
{
	private int pageIndex = 1;
	private int pageSize;
	private int recordCount;
	private int pageCount;

	public Page()
	{
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( int pageIndex )
	{
		this.pageIndex = pageIndex;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize( int pageSize )
	{
		this.pageSize = pageSize;
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	/**
	 * Sets the total record count and the page count it gives for the current page size.
	 */
	public void setRecordCount( int recordCount )
	{
		this.recordCount = recordCount;
		if( pageSize > 0 )
		{
			pageCount = ( recordCount + pageSize - 1 ) / pageSize;
		}
		else
		{
			pageCount = 1;
		}
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public void setPageCount( int pageCount )
	{
		this.pageCount = pageCount;
	}

	/**
	 * Offset of the first record of the page, for SQL LIMIT.
	 */
	public int getPageFirstRecordNumber()
	{
		return ( pageIndex - 1 ) * pageSize;
	}

	/**
	 * SQL LIMIT clause with a leading space, or an empty string when there is no paging.
	 */
	public String getLimit()
	{
		if( pageSize <= 0 )
		{
			return "";
		}
		return " LIMIT " + getPageFirstRecordNumber() + ", " + pageSize;
	}

	/**
	 * Reads the record count of the last SQL_CALC_FOUND_ROWS query run on this connection.
	 */
	public void processFoundRows( Connection con )
		throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" );
			if( rs.next() )
			{
				setRecordCount( rs.getInt( 1 ) );
			}
			rs.close();
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * Record count written by the server into the element's recordCount attribute.
	 */
	public static int getRecordCount( Element element )
	{
		return getIntAttribute( element, "recordCount" );
	}

	/**
	 * Page count written by the server into the element's pageCount attribute.
	 */
	public static int getPageCount( Element element )
	{
		return getIntAttribute( element, "pageCount" );
	}

	/**
	 * A missing or non-numeric attribute gives 0.
	 */
	private static int getIntAttribute( Element element, String name )
	{
		try
		{
			return Integer.parseInt( element.getAttribute( name ).trim() );
		}
		catch( NumberFormatException e )
		{
			return 0;
		}
	}
}
