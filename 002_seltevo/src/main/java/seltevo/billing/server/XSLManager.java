/*
 * Builds XSLT transformers from stylesheets under webroot/xsl/ and runs transformations that
 * report failures as HTML text in the output instead of throwing. One shared instance keeps a map
 * of compiled Templates keyed by file name. A static flag, false until init sets it, decides
 * whether getTransformer goes through that cache or compiles the stylesheet on each call.
 * transform gets a transformer this way, applies parameters and encoding, then writes the result.
 */
package seltevo.billing.server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import ru.seltevo.common.Utils;

public class XSLManager {

    private static final Logger log = Logger.getLogger(XSLManager.class);
    /**
     * A relative path, which java.io.File resolves against the process's working directory.
     */
    private static final String xslPath = "webroot/xsl/";

    /**
     * Синглетон-конструктор
     */
    private XSLManager() {
        super();
    }

    /**
     * Объект XSLManager
     */
    private static final XSLManager instance = new XSLManager();

    /**
     * Получить экземпляр XSLManager
     */
    public static final XSLManager getInstance() {
        return instance;
    }

    /**
     * Флаг кэширования стилей
     */
    private static boolean cacheTransformers = false;

    public static void init(final boolean cacheTransformers) {
        XSLManager.cacheTransformers = cacheTransformers;
    }
    /**
     * Кэш шаблонов XSL
     */
    private final HashMap<String, Templates> templates = new HashMap<String, Templates>(32);

    public final Templates newTemplates(final String name) throws TransformerConfigurationException {
	final TransformerFactory tFactory = TransformerFactory.newInstance();
	return tFactory.newTemplates(new StreamSource(new File(xslPath + name)));
    }

    public final Transformer newTransformer(final String name) throws TransformerConfigurationException {
	Transformer transformer = null;

	final TransformerFactory tFactory = TransformerFactory.newInstance();
	transformer = tFactory.newTransformer(new StreamSource(new File(xslPath + name)));
	// Sets the indentation width used by the Apache Xalan processor; the cached path sets the same
	// property on each new Transformer.
	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	return transformer;
    }

    /**
     * Возвращает {@link Transformer} согласно переданному имени файла xsl. При
     * включённом кэшировании Transformer создаётся из {@link Templates}
     * (TransformerFactory > Templates > Transformer), при этом Templates
     * кэшируется для каждого xsl-файла; иначе Transformer создаётся
     * напрямую через TransformerFactory.
     *
     * @param xsltFile - xsl файл, напр. prf-file-detcall.xsl
     * @throws TransformerConfigurationException
     */
    public final Transformer getTransformer(final String xsltFile) throws TransformerConfigurationException {
	final Transformer transformer;

	if (cacheTransformers) {
	    Templates template;
	    // The lock covers both lookup and compile, so each file is compiled at most once. Each
	    // call then gets its own Transformer from the shared Templates.
	    synchronized (templates) {
		template = templates.get(xsltFile);
		if (template == null) {
		    template = newTemplates(xsltFile);
		    templates.put(xsltFile, template);
		}
	    }
    	    transformer = template.newTransformer();
    	    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    	} else {
    	    transformer = newTransformer(xsltFile);
    	}

	/*
	Ошибки ввода-вывода (обрыв соединения) не выводятся,
	остальные ошибки печатаются в stderr.
	*/

	transformer.setErrorListener(new ErrorListener() {
	    @Override
	    public void error(final TransformerException e) throws TransformerException {
		// Only the cause chain is searched; the top-level exception itself is not tested. Example:
		// a TransformerException caused by a SAXException that wraps a SocketException is dropped
		// without a trace.
		Throwable t = e;
		while (t.getCause() != null) {
		    t = t.getCause();
		    if (t instanceof SAXException) {
			final Exception x = ((SAXException)t).getException();
			// EOFException and SocketException are both subclasses of IOException, so the
			// IOException test alone decides the outcome.
			if ( x instanceof IOException || x instanceof EOFException || x instanceof SocketException ) {
			    return;
			}
		    }else if( t instanceof IOException || t instanceof EOFException || t instanceof SocketException ){
		    	return;
		    }
		}
		e.printStackTrace();
	    }

	    @Override
	    public void fatalError(final TransformerException e) throws TransformerException {
		// Fatal errors and warnings go through the same filter, and none of the three methods
		// rethrows.
		error(e);
	    }

	    @Override
	    public void warning(final TransformerException e) throws TransformerException {
		error(e);
	    }
	});

	return transformer;
    }

    /**
     * При произошедшем Exception в {@link Transformer#transform(Source, javax.xml.transform.Result)
     * transform} пишет в поток StreamResult сообщение об ошибке, а трейс ошибки - в лог.
     */
    public final void transform(final Source doc, final String xsltFile, final StreamResult out, final Map<String, Object> params, final String charset) {
	try {
	    // With no stylesheet name, the error text goes to whichever of the stream or writer the
	    // result holds, and nothing is transformed.
	    if (Utils.isEmptyString(xsltFile)) {
		if (out.getOutputStream() != null) {
		    out.getOutputStream().write("<html>Error: XSLT file - not specified.</html>".getBytes(charset));
		} else if (out.getWriter() != null) {
		    out.getWriter().write("<html>Error: XSLT file - not specified.</html>");
		}
	    } else {
		final Transformer transformer = getTransformer(xsltFile);

		if (params != null) {
		    for (final Map.Entry<String, Object> e : params.entrySet()) {
			transformer.setParameter(e.getKey(), e.getValue());
		    }
		}

		// A null charset leaves the output encoding declared by the stylesheet.
		if (charset != null) {
		    transformer.setOutputProperty(OutputKeys.ENCODING, charset);
		}

		transformer.transform(doc, out);
	    }
	}catch (EOFException | SocketException e) {

	} catch (final Exception ex) {
	    // Only EOFException or SocketException thrown directly is swallowed silently. Any other
	    // failure, including I/O errors wrapped in a TransformerException, is logged and produces
	    // the error HTML.
	    log.error("Error XSLT file " + xsltFile, ex);
	    try {
		if (out.getOutputStream()!=null) {
		    out.getOutputStream().write("<html>Error XSLT file</html>".getBytes(charset));
		} else if (out.getWriter()!=null) {
		    out.getWriter().write("<html>Error XSLT file</html>");
		}
	    } catch (EOFException | SocketException e) {
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
}
