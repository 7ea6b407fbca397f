package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Toolbar of a panel with the usual editing buttons. The buttons are first made known
 * (setDefaultButtons, addButton), then setToolBar puts the named ones on the bar in the given order
 * ("separator" puts a separator). A button's command goes to the listener given to
 * setDefaultButtons or setActionListener. A button without a found image shows its text.
 */
public class DialogToolBar
	extends JToolBar
{
	public static final String NEW_ITEM = "newItem";
	public static final String EDIT_ITEM = "editItem";
	public static final String DELETE_ITEM = "deleteItem";
	public static final String REFRESH = "refresh";
	public static final String SEPARATOR = "separator";

	/** command, image name, text of the standard buttons */
	private static final String[][] DEFAULT_BUTTONS = {
		{ NEW_ITEM, "item_add", "Добавить" },
		{ EDIT_ITEM, "item_edit", "Редактировать" },
		{ DELETE_ITEM, "item_delete", "Удалить" },
		{ "copyItem", "item_copy", "Копировать" },
		{ "upItem", "item_up", "Вверх" },
		{ "downItem", "item_down", "Вниз" },
		{ "moveItem", "item_move", "Переместить" },
		{ REFRESH, "refresh", "Обновить" },
		{ "import", "import", "Импорт" },
		{ "export", "export", "Экспорт" } };

	private final Map<String, JButton> buttons = new LinkedHashMap<String, JButton>();

	private ActionListener listener;

	private final ActionListener dispatcher = new ActionListener()
	{
		public void actionPerformed( ActionEvent e )
		{
			if( listener != null )
			{
				listener.actionPerformed( e );
			}
		}
	};

	/**
	 * Makes the standard buttons known and sends their commands to the listener.
	 */
	public void setDefaultButtons( ActionListener listener )
	{
		this.listener = listener;
		for( String[] button : DEFAULT_BUTTONS )
		{
			putButton( button[0], ClientUtils.getIcon( button[1] ), button[2] );
		}
	}

	/**
	 * Sends the commands of all buttons to this listener from now on.
	 */
	public void setActionListener( ActionListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Makes a button known under the command, with the image resource at iconPath and the tool tip.
	 */
	public void addButton( String command, String iconPath, String toolTip )
	{
		URL url = DialogToolBar.class.getResource( iconPath );
		putButton( command, url != null ? new ImageIcon( url ) : null, toolTip );
	}

	/**
	 * Adds a button for the action at the end of the bar and returns it.
	 */
	public JButton addButton( Action action )
	{
		JButton button = new JButton( action );
		if( button.getIcon() != null && button.getIcon().getIconWidth() > 0 )
		{
			button.setHideActionText( true );
			if( button.getToolTipText() == null )
			{
				button.setToolTipText( (String)action.getValue( Action.NAME ) );
			}
		}
		else
		{
			button.setIcon( null );
		}
		add( button );
		return button;
	}

	private void putButton( String command, Icon icon, String text )
	{
		JButton button = new JButton();
		button.setActionCommand( command );
		button.setToolTipText( text );
		if( icon != null && icon.getIconWidth() > 0 )
		{
			button.setIcon( icon );
		}
		else
		{
			button.setText( text );
		}
		button.addActionListener( dispatcher );
		buttons.put( command, button );
	}

	/**
	 * Puts the named buttons on the bar, replacing what was there. An unknown name gets a button
	 * with the name as text.
	 */
	public void setToolBar( String[] names )
	{
		setToolBar( Arrays.asList( names ) );
	}

	public void setToolBar( List<String> names )
	{
		removeAll();
		for( String name : names )
		{
			if( SEPARATOR.equals( name ) )
			{
				addSeparator();
			}
			else
			{
				if( !buttons.containsKey( name ) )
				{
					putButton( name, null, name );
				}
				add( buttons.get( name ) );
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Makes the bar take little room: no border, small button margins, not floatable.
	 */
	public void compact()
	{
		setFloatable( false );
		setBorder( BorderFactory.createEmptyBorder() );
		for( Component comp : getComponents() )
		{
			if( comp instanceof JButton )
			{
				((JButton)comp).setMargin( new Insets( 1, 1, 1, 1 ) );
				((JButton)comp).setFocusable( false );
			}
		}
	}
}
