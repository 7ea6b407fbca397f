package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.render.awt.AWTRenderer;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows an XSL-FO document (e.g. a contract card the server transformed) page by page, laid out by
 * FOP's AWT renderer; pages count from 0, the scale is in percent.
 */
public class AWTViewer
	extends JPanel
{
	private static final Logger log = Logger.getLogger( AWTViewer.class );

	private static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";

	private final JLabel pageLabel = new JLabel();
	private AWTRenderer renderer;
	private int page = 0;
	private double scale = 100;

	public AWTViewer()
	{
		super( new BorderLayout() );
		pageLabel.setHorizontalAlignment( SwingConstants.CENTER );
		pageLabel.setVerticalAlignment( SwingConstants.TOP );
		add( new JScrollPane( pageLabel ), BorderLayout.CENTER );
	}

	/**
	 * Lays out the FO document found in the reply (its fo:root element) and shows the first page.
	 * A reply without one shows nothing.
	 */
	public void setData( Document doc )
		throws FOPException, TransformerException
	{
		renderer = null;
		page = 0;
		Element root = findFoRoot( doc );
		if( root != null )
		{
			// written out and read again, so that FOP gets the namespaces whatever DOM held them
			ByteArrayOutputStream fo = new ByteArrayOutputStream();
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.newTransformer().transform( new DOMSource( root ), new StreamResult( fo ) );

			FopFactory fopFactory = FopFactory.newInstance( new File( "." ).toURI() );
			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			AWTRenderer awtRenderer = new AWTRenderer( userAgent );
			userAgent.setRendererOverride( awtRenderer );
			Fop fop = fopFactory.newFop( MimeConstants.MIME_FOP_AWT_PREVIEW, userAgent );

			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform( new StreamSource( new ByteArrayInputStream( fo.toByteArray() ) ),
								   new SAXResult( fop.getDefaultHandler() ) );
			renderer = awtRenderer;
		}
		showPage( 0 );
	}

	private static Element findFoRoot( Document doc )
	{
		NodeList list = doc.getElementsByTagName( "*" );
		for( int i = 0; i < list.getLength(); i++ )
		{
			Element element = (Element)list.item( i );
			if( "root".equals( element.getLocalName() ) && FO_NAMESPACE.equals( element.getNamespaceURI() ) )
			{
				return element;
			}
			if( element.getNodeName().equals( "fo:root" ) )
			{
				return element;
			}
		}
		return null;
	}

	public int getNumberOfPages()
	{
		return renderer != null ? renderer.getNumberOfPages() : 0;
	}

	/**
	 * @param scale size in percent, 100 is the real size
	 */
	public void setScale( double scale )
	{
		this.scale = scale;
		showPage( page );
	}

	/**
	 * Shows the page (from 0); a page out of range is ignored.
	 */
	public void showPage( int page )
	{
		if( renderer == null || getNumberOfPages() == 0 )
		{
			pageLabel.setIcon( null );
			return;
		}
		if( page < 0 || page >= getNumberOfPages() )
		{
			return;
		}
		try
		{
			renderer.setScaleFactor( scale / 100.0 );
			pageLabel.setIcon( new ImageIcon( renderer.getPageImage( page ) ) );
			this.page = page;
		}
		catch( FOPException e )
		{
			log.error( e.getMessage(), e );
		}
		pageLabel.revalidate();
		pageLabel.repaint();
	}

	/**
	 * Prints all pages after the usual print dialog.
	 */
	public void print()
	{
		if( renderer == null )
		{
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPageable( renderer );
		if( job.printDialog() )
		{
			try
			{
				job.print();
			}
			catch( PrinterException e )
			{
				log.error( e.getMessage(), e );
				JOptionPane.showMessageDialog( this, "Ошибка печати: " + e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE );
			}
		}
	}
}
