package seltevo.help;

import seltevo.billing.ShellFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Help window of the client. No help pages are shipped, so the window shows a page built from what
 * the client knows: the commands of the main menu with their keys and the keys that work in every
 * tab. A topic asked for by a panel (its class name) is named at the top of the page.
 */
public class HelpSystem
{
	private static final Map<String, HelpSystem> systems = new HashMap<String, HelpSystem>();

	private final JFrame window = new JFrame( "Справка" );
	private final JEditorPane page = new JEditorPane();

	private HelpSystem()
	{
		page.setContentType( "text/html" );
		page.setEditable( false );
		window.getContentPane().setLayout( new BorderLayout() );
		window.getContentPane().add( new JScrollPane( page ), BorderLayout.CENTER );
		window.setSize( new Dimension( 600, 500 ) );
		window.setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE );
	}

	/**
	 * The help window of the help set with this name; one window per name.
	 */
	public static synchronized HelpSystem getHelpSystem( String name )
	{
		HelpSystem result = systems.get( name );
		if( result == null )
		{
			result = new HelpSystem();
			systems.put( name, result );
		}
		return result;
	}

	/**
	 * Shows (with the current menu) or hides the window.
	 */
	public void setVisible( boolean visible )
	{
		if( visible )
		{
			show( null );
		}
		else
		{
			window.setVisible( false );
		}
	}

	/**
	 * Shows the window for a topic.
	 */
	public void showTopic( String topic )
	{
		show( topic );
	}

	private void show( String topic )
	{
		page.setText( buildPage( topic ) );
		page.setCaretPosition( 0 );
		if( !window.isVisible() )
		{
			Window owner = ShellFrame.getFrame();
			window.setLocationRelativeTo( owner );
		}
		window.setVisible( true );
		window.toFront();
	}

	private String buildPage( String topic )
	{
		StringBuilder html = new StringBuilder( "<html><body style='font-family: sans-serif'>" );
		if( topic != null )
		{
			html.append( "<h3>" ).append( escape( topic ) ).append( "</h3>" );
			html.append( "<p>Отдельной справки по этому разделу нет.</p>" );
		}

		html.append( "<h3>Главное меню</h3>" );
		ShellFrame frame = ShellFrame.getFrame();
		JMenuBar menuBar = frame != null ? frame.getJMenuBar() : null;
		if( menuBar == null || menuBar.getMenuCount() == 0 )
		{
			html.append( "<p>Меню появляется после входа на сервер.</p>" );
		}
		else
		{
			html.append( "<ul>" );
			for( int i = 0; i < menuBar.getMenuCount(); i++ )
			{
				JMenu menu = menuBar.getMenu( i );
				if( menu != null )
				{
					appendMenu( html, menu, i < 8 ? "Ctrl+" + (i + 1) : null );
				}
			}
			html.append( "</ul>" );
		}

		html.append( "<h3>Клавиши</h3><ul>" );
		html.append( "<li>Alt+N, Alt+E, Alt+D (если не заданы другие в настройке) &mdash; добавить, изменить, удалить запись на текущей вкладке</li>" );
		html.append( "<li>Ctrl+F4 &mdash; закрыть текущую вкладку</li>" );
		html.append( "<li>Alt+] и Alt+[ &mdash; следующая и предыдущая вкладка</li>" );
		html.append( "<li>Ctrl+1 ... Ctrl+8 &mdash; открыть меню с этим номером</li>" );
		html.append( "</ul></body></html>" );
		return html.toString();
	}

	private void appendMenu( StringBuilder html, JMenu menu, String key )
	{
		html.append( "<li><b>" ).append( escape( menu.getText() ) ).append( "</b>" );
		if( key != null )
		{
			html.append( " (" ).append( key ).append( ")" );
		}
		html.append( "<ul>" );
		for( int i = 0; i < menu.getItemCount(); i++ )
		{
			JMenuItem item = menu.getItem( i );
			if( item instanceof JMenu )
			{
				appendMenu( html, (JMenu)item, null );
			}
			else if( item != null )
			{
				html.append( "<li>" ).append( escape( item.getText() ) );
				KeyStroke stroke = item.getAccelerator();
				if( stroke != null )
				{
					html.append( " (" ).append( escape( stroke.toString().replace( "pressed ", "" ) ) ).append( ")" );
				}
				html.append( "</li>" );
			}
		}
		html.append( "</ul></li>" );
	}

	private static String escape( String text )
	{
		if( text == null )
		{
			return "";
		}
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
}
