/*
 * Builds an XML card for one contract and passes it through an XSLT template fetched from a
 * configured address. The card holds the current user's id plus whatever
 * ContractUtils.addContractXML writes for the contract. The result then goes one of three ways:
 * mailed as a PDF attachment when maildest is given, written as a PDF straight into the response
 * when contentType asks for it, or transformed into rootNode otherwise. The template is checked
 * for reachability before any card data is built.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.FO;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionContractCard2 extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String file = getParameter("type");
        String contentType = getParameter("contentType");

        // Only a non-negative cid together with a non-blank type gets through, and cid 0 counts as
        // valid; anything else ends in BGIllegalArgumentException at the bottom.
        if(this.cid>=0 && !Utils.isBlankString(file))
        {
            // The template address is the configured prefix with the type appended and no
            // separator added, so the prefix must already end with whatever the path needs. An
            // unset prefix leaves the type alone as the URL.
            String xslt = setup.get("server.xslt", "")+file;

            try
            {
                // проверка доступности шаблона
                try
                {
                    // The stream is opened and closed at once only to prove the template can be
                    // fetched; any failure becomes a BGMessageException that names both the
                    // template and the address.
                    URL url = new URL(xslt);
                    URLConnection connection = url.openConnection();
                    connection.getInputStream().close();
                }
                catch(Exception e)
                {
                    throw new BGMessageException("Не удалось получить xslt-шаблон "+file+" по адресу "+xslt);
                }

                DocumentBuilderFactory  dFactory = DocumentBuilderFactory.newInstance();
                // Turning off external general and parameter entities applies to every parse of
                // the template made later with docBuilder.
                dFactory.setNamespaceAware( true );
                dFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                dFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

                Document doc = docBuilder.newDocument();
                Element card = doc.createElement("card");

                // The user element goes under card before the contract data, so it comes first in
                // the card.
                Element user = createElement(card, "user");
                user.setAttribute("id", String.valueOf(this.userID));

                try {
                    XMLOutputFactory factory = XMLOutputFactory.newInstance();
                    // Wrapping card in a DOMResult makes the stream writer emit the contract XML
                    // straight into card as its children.
                    XMLStreamWriter w =  factory.createXMLStreamWriter(new DOMResult(card));
                    new ContractUtils(con).addContractXML(cid, w, true);
                } catch (XMLStreamException e) {
                    throw e;
                }

                // Card is attached to the document only after it has been filled, and it becomes
                // the document's single root.
                doc.appendChild(card);

                String maildest = getParameter("maildest");

                // A non-blank maildest wins over contentType, so a mailed card is never also
                // written to the response.
                if (Utils.notBlankString(maildest)){
                    // The buffer starts at 50,000 bytes and grows as the rendered PDF needs.
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(50 * 1000);
                    // The template is parsed again from the URL on every render path.
                    FO.render(doc, docBuilder.parse(xslt), baos, 1);
                    Multipart m = new MimeMultipart();
                    MimeBodyPart p = new MimeBodyPart();
                    m.addBodyPart(p);
                    // getInputStream builds a new stream over the buffer's bytes on each call, so
                    // the mail code can read the attachment more than once.
                    DataSource ds = new DataSource() {
                        public String getContentType() {
                            return "application/pdf";
                        }
                        public InputStream getInputStream() throws IOException {
                            return new ByteArrayInputStream(baos.toByteArray());
                        }
                        public String getName() {
                            return "card.pdf";
                        }
                        public OutputStream getOutputStream() throws IOException {
                            return null;
                        }
                    };

                    p.setDataHandler(new DataHandler(ds));
                    p.setFileName("card.pdf");
                    MailMsg msg = new MailMsg(this.setup);
                    msg.sendMessage(maildest, "card.pdf", m);
                }
                else if (contentType!=null && contentType.equals("application/pdf"))
                    FO.render(doc, docBuilder.parse(xslt), this.response.getOutputStream(), 1);
                else
                    FO.transform(doc, docBuilder.parse(xslt), rootNode);
            } catch (BGException ex) {
                // BGException passes through unchanged; every other failure, such as parser, IO or
                // XML stream errors, is wrapped in a RuntimeException.
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
