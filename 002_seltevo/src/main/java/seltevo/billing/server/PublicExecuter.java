/*
 * Serves public module requests. Each GET or POST builds an empty "data" DOM with status "ok",
 * lets an action class chosen by the request parameters fill it, and then renders it. The result
 * is written as XML, as HTML through the XSLT named in the root's "xslt" attribute, or not at all
 * for "stream", where output is left to the action. The root node and content type reach the
 * action as request attributes, and the action may change them before rendering.
 */
package seltevo.billing.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Сервлет публичных запросов к модулям
 */
public class PublicExecuter extends CommonExecuter
{
    public void init()
    {
        setup = Server.getSetupData();

        // Sets the system property networkaddress.cache.ttl to 3600 for the whole JVM.
        System.getProperties().setProperty("networkaddress.cache.ttl", "3600");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET requests are handled exactly as POST.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        PrintWriter out = null;
        // forms come back in the charset of the pages
        request.setCharacterEncoding(setup.get("charset.html", "windows-1251"));
        request.setAttribute("setup", setup);
        request.setAttribute("response", response);
        rememberBackUrl(request);
        try
        {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element rootNode = doc.createElement("data");
            rootNode.setAttribute("status", "ok");
            doc.appendChild(rootNode);

            request.setAttribute("rootNode", rootNode);

            // The html constant is passed as the default, with "contentType" and "ct" as the
            // parameter names.
            String contentType = getRequestParameters(ActionResultContentType.html.toString(), request, "contentType", "ct");
            request.setAttribute("contentType", contentType);

            doModule(request, response, rootNode);

            // Read again because the action may have replaced the content type, for example with
            // "stream".
            contentType = (String) request.getAttribute("contentType");

            String xsltPath = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/");
            StringWriter sw = new StringWriter();

            String charsetXML = setup.get("charset.xml", "windows-1251");
            String charsetHTML = setup.get("charset.html", "windows-1251");

            // Any "debug" parameter prints the serialized DOM to standard output.
            if (request.getParameter("debug") != null)
            {
                StringWriter swdeb = new StringWriter();
                XMLUtils.serialize(doc, swdeb);
                System.out.println(swdeb.toString());
            }

            if ("xml".equals(contentType))
            {
                String indentValue = (String) request.getAttribute("indent");
                // Indentation is on only when the action sets an "indent" attribute whose value is
                // not "false" (in any case).
                boolean indent = (indentValue == null || "false".equalsIgnoreCase(indentValue)) ? false : true;
                response.setContentType("text/xml; charset=" + charsetXML);
                out = response.getWriter();
                OutputFormat format = new OutputFormat(doc);
                format.setMediaType("text/xml");
                format.setEncoding(charsetXML);
                format.setIndenting(indent);
                XMLSerializer serializer = new XMLSerializer(sw, format);
                String xslt_file = rootNode.getAttribute("xslt");
                // A stylesheet processing instruction is added only when the action set the "xslt"
                // attribute; its href is xsltPath followed by that name.
                if (xslt_file != null && xslt_file.length() > 0)
                {
                    String xslt = xsltPath + xslt_file;
                    serializer.processingInstruction("xml-stylesheet", "type='text/xsl' href='" + xslt + "'");
                }
                serializer.asDOMSerializer();
                serializer.serialize(doc.getDocumentElement());
            }
            else if ("html".equals(contentType))
            {
                response.setContentType("text/html; charset=" + charsetHTML);
                out = response.getWriter();
                String xslt = rootNode.getAttribute("xslt");
                if (Utils.isEmptyString(xslt))
                {
                    // The error page goes into sw and is written by the check below; the
                    // successful HTML branch writes straight to out.
                    sw.write("<html>Error: XSLT file - not specified.</html>");
                }
                else
                {
                    xslManager.transform(new DOMSource(doc), xslt, new StreamResult(out), null, charsetHTML);
                }
            }

            // For "xml", sw holds the serialized document; for "html", sw holds only the error
            // page, if any.
            if (!"stream".equals(contentType))
                out.write(sw.toString());
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            // The writer is flushed and closed only if one was obtained.
            if (out != null)
            {
                out.flush();
                out.close();
            }
        }
    }

    protected void doModule(HttpServletRequest request, HttpServletResponse response, Element rootNode) throws Exception
    {
        String module = request.getParameter("module");
        String action = request.getParameter("action");

        if (module != null && action != null)
        {
            // Action
            Action actionClass = null;
            String className = "";
            // The class is found by naming: module "card" with action "balance" resolves to
            // seltevo.billing.server.card.action.pub.ActionBalance.
            String packageName = "seltevo.billing.server." + module + ".action.pub.";

            className = "Action" + action.substring(0, 1).toUpperCase() + action.substring(1);

            actionClass = Utils.newInstance(packageName + className, Action.class);
            if (actionClass != null)
            {
                try
                {
                    // An exception from init or doAction becomes an error status on the root node
                    // and the page is still rendered; freeConnection runs in every case.
                    actionClass.init(setup, rootNode, request, response, servletContext);
                    actionClass.doAction();
                }
                catch (Exception ex)
                {
                    setErrorStatus(request, rootNode, ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
                finally
                {
                    actionClass.freeConnection();
                }
            }
            else
                logger.warn("Action NOT FOUND ! module:" + module + " class: " + className);
        }
        else
        {
            // Missing "module" or "action" parameters give status "error" with a message text
            // under the root.
            String msg = "Модуль \"" + module + "\" - не найден!";
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(msg));
        }
    }
}
