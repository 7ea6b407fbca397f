package seltevo.billing.server.admin.news.bean;

import seltevo.billing.common.TimeUtils;

import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * A news item of the web cabinet (a row of news). It sorts by date, then id.
 */
public class News
	implements Comparable<News>
{
	private int id;
	private long group;
	private Date date;
	private String title;
	private String text;
	private Document document;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	/**
	 * Mask of the contract groups (bit = contract_group.id) that see the news.
	 */
	public long getGroup()
	{
		return group;
	}

	public void setGroup( long group )
	{
		this.group = group;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
		this.document = null;
	}

	/**
	 * The news as XML for the cabinet page: a text starting with "&lt;data" is used as the
	 * document itself, other text becomes one row element per line under a data element. The
	 * root gets the attributes id, date and title.
	 */
	public synchronized Document getDocument()
	{
		if( document == null )
		{
			Document doc = null;
			if( text != null && text.trim().startsWith( "<data" ) )
			{
				doc = XMLUtils.parseDoc( text.trim() );
			}
			if( doc == null )
			{
				doc = XMLUtils.newDocument();
				Element root = doc.createElement( "data" );
				doc.appendChild( root );
				if( text != null )
				{
					StringTokenizer st = new StringTokenizer( text, "\r\n" );
					while( st.hasMoreTokens() )
					{
						XMLUtils.createTextNode( XMLUtils.newElement( root, "row" ), st.nextToken() );
					}
				}
			}
			Element root = doc.getDocumentElement();
			root.setAttribute( "id", String.valueOf( id ) );
			root.setAttribute( "date", TimeUtils.formatDate( date ) );
			root.setAttribute( "title", title != null ? title : "" );
			document = doc;
		}
		return document;
	}

	@Override
	public int compareTo( News other )
	{
		if( date != null && other.date != null && !date.equals( other.date ) )
		{
			return date.compareTo( other.date );
		}
		if( date == null && other.date != null )
		{
			return -1;
		}
		if( date != null && other.date == null )
		{
			return 1;
		}
		return Integer.compare( id, other.id );
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj instanceof News && ((News)obj).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}
}
