package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.common.model.TreeNode;

/**
 * One position of a cost map: the cost of a call to numbers starting with code. Positions form a
 * tree by prefix: the children of a position have codes that start with its code. The root has an
 * empty code and holds the whole map.
 */
@XmlRootElement(name = "costMapItem")
public class CostMapItem
	implements TreeNode<CostMapItem>
{
	private String code = "";
	private BigDecimal cost;
	private String title;
	private String destination;
	private List<CostMapItem> children = new ArrayList<CostMapItem>();

	public CostMapItem()
	{
	}

	public CostMapItem( String code, BigDecimal cost, String title, String destination )
	{
		this.code = code;
		this.cost = cost;
		this.title = title;
		this.destination = destination;
	}

	@XmlAttribute
	public String getCode()
	{
		return code;
	}

	public void setCode( String code )
	{
		this.code = code;
	}

	@XmlAttribute
	public BigDecimal getCost()
	{
		return cost;
	}

	public void setCost( BigDecimal cost )
	{
		this.cost = cost;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	/** Title of the call direction the prefix belongs to, null when none is set. */
	@XmlAttribute
	public String getDestination()
	{
		return destination;
	}

	public void setDestination( String destination )
	{
		this.destination = destination;
	}

	@Override
	@XmlElement(name = "item")
	public List<CostMapItem> getChildren()
	{
		return children;
	}

	public void setChildren( List<CostMapItem> children )
	{
		this.children = children;
	}

	/**
	 * Puts the item into this subtree under the longest code that is a prefix of its code; children
	 * of that position whose codes start with the new code move under the new item.
	 */
	public void insert( CostMapItem item )
	{
		for( CostMapItem child : children )
		{
			if( item.code.startsWith( child.code ) )
			{
				child.insert( item );
				return;
			}
		}
		for( int i = children.size() - 1; i >= 0; i-- )
		{
			if( children.get( i ).code.startsWith( item.code ) )
			{
				item.children.add( 0, children.remove( i ) );
			}
		}
		int pos = 0;
		while( pos < children.size() && children.get( pos ).code.compareTo( item.code ) < 0 )
		{
			pos++;
		}
		children.add( pos, item );
	}

	/**
	 * Path from this item down to the position that serves the number or code given: at each level
	 * the child whose code is a prefix of it. Empty when no position below this one matches.
	 */
	public CostMapItem[] findCodePath( String number )
	{
		List<CostMapItem> path = new ArrayList<CostMapItem>();
		path.add( this );
		CostMapItem current = this;
		boolean found = true;
		while( found )
		{
			found = false;
			for( CostMapItem child : current.children )
			{
				if( number.startsWith( child.code ) )
				{
					path.add( child );
					current = child;
					found = true;
					break;
				}
			}
		}
		return path.size() > 1 ? path.toArray( new CostMapItem[path.size()] ) : new CostMapItem[0];
	}

	@Override
	public String toString()
	{
		return code;
	}
}
