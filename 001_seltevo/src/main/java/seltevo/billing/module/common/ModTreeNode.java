package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Node of a check tree: a text, an icon name (see ClientUtils.getIcon), a check mark (sel), an
 * enabled flag (en; a disabled node cannot be toggled) and string attributes such as "id".
 */
public class ModTreeNode
	extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	private String icon = null;
	private boolean sel = false;
	private boolean en = true;
	private Map<String, String> attributes = new HashMap<String, String>();

	public ModTreeNode()
	{
	}

	public ModTreeNode( String text, String icon )
	{
		super( text );
		this.icon = icon;
	}

	public void setText( String text )
	{
		setUserObject( text );
	}

	public void setIcon( String icon )
	{
		this.icon = icon;
	}

	/**
	 * The icon named by setIcon, or null when none is set.
	 */
	public Icon getIcon()
	{
		return icon == null ? null : ClientUtils.getIcon( icon );
	}

	public boolean isSel()
	{
		return sel;
	}

	public void setSel( boolean sel )
	{
		this.sel = sel;
	}

	public boolean isEn()
	{
		return en;
	}

	public void setEn( boolean en )
	{
		this.en = en;
	}

	public String getAttribute( String name )
	{
		return attributes.get( name );
	}

	public void setAttribute( String name, String value )
	{
		attributes.put( name, value );
	}
}
