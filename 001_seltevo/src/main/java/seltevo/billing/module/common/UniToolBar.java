package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Toolbar of the main window, built from the toolbar XML the server sends at login:
 *
 * <pre>
 * &lt;toolBar&gt;
 *   &lt;button className="..." title="tool tip" name="label" icon="image"/&gt;
 *   &lt;separator/&gt;
 * &lt;/toolBar&gt;
 * </pre>
 *
 * A button runs its class like a menu item: an ActionListener gets actionPerformed, a BillingAction
 * gets doAction(frame, className); a class that is a javax.swing.Action is used as the button's
 * action. The label is the name (the title when there is no name); a button whose icon is found in
 * /img shows only the icon, with name and title as tool tip.
 */
public class UniToolBar
	extends JToolBar
{
	private static final Logger log = Logger.getLogger( UniToolBar.class );

	/**
	 * Replaces the buttons by those of the toolbar node; a null node leaves the toolbar empty.
	 */
	public void setToolData( JFrame frame, Node toolBar )
	{
		removeAll();
		if( toolBar != null )
		{
			for( Element element : XMLUtils.elements( toolBar.getChildNodes() ) )
			{
				if( "button".equals( element.getNodeName() ) )
				{
					AbstractButton button = createButton( frame, element );
					if( button != null )
					{
						add( button );
					}
				}
				else if( "separator".equals( element.getNodeName() ) )
				{
					addSeparator();
				}
			}
		}
		revalidate();
	}

	private AbstractButton createButton( final JFrame frame, Element element )
	{
		final String className = element.getAttribute( "className" );
		String title = element.getAttribute( "title" );
		String name = element.getAttribute( "name" );
		if( Utils.isBlankString( className ) || Utils.isBlankString( title ) )
		{
			return null;
		}
		if( Utils.isBlankString( name ) )
		{
			name = title;
		}

		JButton button = new JButton();
		button.setFocusable( false );
		try
		{
			Class<?> clazz = Class.forName( className );
			if( Action.class.isAssignableFrom( clazz ) )
			{
				button.setAction( clazz.asSubclass( Action.class ).getDeclaredConstructor().newInstance() );
			}
		}
		catch( ClassNotFoundException e )
		{
			// reported when the button is clicked
		}
		catch( Exception e )
		{
			log.error( "Toolbar class " + className + " is not usable", e );
		}

		if( button.getAction() == null )
		{
			button.setActionCommand( className );
			button.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					runClass( frame, className, e );
				}
			} );
		}

		Icon icon = Utils.isBlankString( element.getAttribute( "icon" ) ) ? null : ClientUtils.getIcon( element.getAttribute( "icon" ) );
		if( icon != null && icon.getIconWidth() > 0 )
		{
			button.setIcon( icon );
			button.setText( null );
			button.setToolTipText( name.equals( title ) ? title : name + " - " + title );
		}
		else
		{
			button.setIcon( null );
			button.setText( name );
			button.setToolTipText( title );
		}
		return button;
	}

	/**
	 * Runs the class named by the button, the same way the menu does.
	 */
	private void runClass( JFrame frame, String className, ActionEvent e )
	{
		try
		{
			Class<?> clazz = Class.forName( className );
			if( ActionListener.class.isAssignableFrom( clazz ) )
			{
				clazz.asSubclass( ActionListener.class ).getDeclaredConstructor().newInstance().actionPerformed( e );
			}
			else
			{
				clazz.asSubclass( BillingAction.class ).getDeclaredConstructor().newInstance().doAction( frame, className );
			}
		}
		catch( ClassNotFoundException ex )
		{
			JOptionPane.showMessageDialog( frame, "Ошибка! Класс '" + className + "' - не найден", "Сообщение", JOptionPane.ERROR_MESSAGE );
			log.error( ex.getMessage(), ex );
		}
		catch( Exception ex )
		{
			JOptionPane.showMessageDialog( frame, "Ошибка! " + ex.getMessage(), "Сообщение", JOptionPane.ERROR_MESSAGE );
			log.error( ex.getMessage(), ex );
		}
	}

	/**
	 * Gives every button of the toolbar the size of the largest one, so the buttons line up evenly.
	 */
	public static void setMinimumButtonSize( UniToolBar toolBar )
	{
		int width = 0;
		int height = 0;
		for( Component comp : toolBar.getComponents() )
		{
			if( comp instanceof AbstractButton )
			{
				comp.setPreferredSize( null );
				Dimension size = comp.getPreferredSize();
				width = Math.max( width, size.width );
				height = Math.max( height, size.height );
			}
		}
		Dimension size = new Dimension( width, height );
		for( Component comp : toolBar.getComponents() )
		{
			if( comp instanceof AbstractButton )
			{
				comp.setMinimumSize( size );
				comp.setPreferredSize( size );
				comp.setMaximumSize( size );
			}
		}
		toolBar.revalidate();
	}
}
