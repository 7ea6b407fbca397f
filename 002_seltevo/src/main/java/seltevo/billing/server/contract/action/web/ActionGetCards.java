/*
 * Renders a contract card as a PDF download. The id parameter names a stylesheet file, and the
 * title parameter is Base64-decoded twice, first in web form and then as UTF-8 text, to become the
 * download name with ".pdf" added. A DOM document whose card root holds the user ID and the
 * contract XML is transformed with the parsed stylesheet by FO.render straight into the response
 * stream. Any exception is wrapped in BGException.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.FO;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.OutputStream;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.io.Base64;
import ru.seltevo.common.util.FileDownload;

public class ActionGetCards extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        try {
            String idCard = getParameter("id");
            String titleCard = getParameter("title");
            String codeCard = Base64.decodeWeb(titleCard);
            String titleTemp = Base64.decode(codeCard, "utf-8");

            // The name is checked before the path is built, so only a bare file name reaches the
            // stylesheet path.
            if (!isFileName(idCard)) {
                this.setWebErrorMessage("Нет такого файла");
                return;
            }

            String xslt = setup.get("server.xslt", null);
            // The ID is appended with nothing in between, so the server.xslt setting must end with
            // its own separator.
            xslt += idCard;

            StringBuilder fileName = new StringBuilder();
            fileName.append(titleTemp);
            fileName.append(".pdf");

            response.setContentType("application/pdf");
            response.setHeader("Content-disposition", FileDownload.getContentDisposition(request, fileName.toString(), false));

            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            // external entities are not resolved when parsing the stylesheet
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element cardEl = doc.createElement("card");

            Element user = createElement(cardEl, "user");
            user.setAttribute("id", String.valueOf(this.userID));

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            // The stream writer targets cardEl through a DOMResult, so addContractXML writes its
            // elements as children of the card, beside user.
            XMLStreamWriter writer = factory.createXMLStreamWriter(new DOMResult(cardEl));

            ContractUtils cu = new ContractUtils(con);
            cu.addContractXML(this.cid, writer, true);

            doc.appendChild(cardEl);

            Document stylesheet = docBuilder.newDocument();

            try {
                stylesheet = docBuilder.parse(xslt);
            } catch (Exception e) {
                this.setWebErrorMessage("Нет такого файла");
                return;
            }
            OutputStream out = response.getOutputStream();
            FO.render(doc, stylesheet, out, 1);
            request.setAttribute("contentType", "binary");
            out.flush();
            out.close();
            return;
        }
        catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing /, \, %, :, ? or #; for example
     * "card.xsl" passes while "../card.xsl" fails on the slash.
     */
    private static boolean isFileName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : new char[] { '/', '\\', '%', ':', '?', '#' }) {
            if (name.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
