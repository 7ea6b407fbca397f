package seltevo.billing.module.common.print;

import java.awt.print.PrinterException;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Prints an HTML page: the page is laid out at the given size and sent to the printer chosen in
 * the usual print dialog.
 */
public class HtmlPrinter
{
	private static final Logger log = Logger.getLogger( HtmlPrinter.class );

	/**
	 * @param html the page
	 * @param width width of the layout in pixels
	 * @param height height of the layout in pixels
	 */
	public HtmlPrinter( String html, int width, int height )
	{
		JEditorPane pane = new JEditorPane( "text/html", html == null ? "" : html );
		pane.setEditable( false );
		pane.setSize( width, height );
		try
		{
			pane.print();
		}
		catch( PrinterException e )
		{
			log.error( e.getMessage(), e );
			JOptionPane.showMessageDialog( null, "Ошибка печати: " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE );
		}
	}
}
