package seltevo.billing.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XSL-FO output: an XML document is transformed with an XSLT stylesheet producing XSL-FO, which
 * is then rendered (for example to PDF) by Apache FOP.
 */
public class FO
{
	// Output formats, numbered as the renderer codes of the old FOP Driver.
	private static final int RENDER_PDF = 1;
	private static final int RENDER_XML = 4;
	private static final int RENDER_PCL = 6;
	private static final int RENDER_PS = 7;
	private static final int RENDER_TXT = 8;
	private static final int RENDER_RTF = 10;

	// The PDF renderer takes the fonts installed on the system (auto-detect), so that a stylesheet
	// can name a font with Cyrillic letters (contract_card.xsl: DejaVu Sans).
	private static final String CONFIG = "<fop version=\"1.0\"><renderers><renderer mime=\"application/pdf\">"
		+ "<fonts><auto-detect/></fonts></renderer></renderers></fop>";

	// relative URIs in the FO (images, fonts) are resolved against the working directory
	private static final FopFactory fopFactory = newFopFactory();

	private static FopFactory newFopFactory()
	{
		try
		{
			return FopFactory.newInstance(new File(".").toURI(), new ByteArrayInputStream(CONFIG.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String getMimeType(int format)
	{
		switch (format)
		{
			case RENDER_PDF:
				return MimeConstants.MIME_PDF;
			case RENDER_XML:
				return MimeConstants.MIME_FOP_AREA_TREE;
			case RENDER_PCL:
				return MimeConstants.MIME_PCL;
			case RENDER_PS:
				return MimeConstants.MIME_POSTSCRIPT;
			case RENDER_TXT:
				return MimeConstants.MIME_PLAIN_TEXT;
			case RENDER_RTF:
				return MimeConstants.MIME_RTF;
			default:
				throw new IllegalArgumentException("Unsupported output format: " + format);
		}
	}

	/**
	 * Transforms xml with the XSL-FO stylesheet xsl and renders the result to out in the given
	 * format (1 is PDF, see RENDER_*). The stream is not closed.
	 */
	public static void render(Document xml, Document xsl, OutputStream out, int format)
		throws FOPException, TransformerException, IOException
	{
		Fop fop = fopFactory.newFop(getMimeType(format), fopFactory.newFOUserAgent(), out);
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(xsl, xsl.getDocumentURI()));
		transformer.transform(new DOMSource(xml), new SAXResult(fop.getDefaultHandler()));
		out.flush();
	}

	/**
	 * Transforms xml with the stylesheet xsl and appends the result under parent.
	 */
	public static void transform(Document xml, Document xsl, Element parent)
		throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(xsl, xsl.getDocumentURI()));
		transformer.transform(new DOMSource(xml), new DOMResult(parent));
	}
}
