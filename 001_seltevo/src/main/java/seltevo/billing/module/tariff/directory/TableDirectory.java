/*
 * Backs a directory with a server table through the admin module's PairsFromTable action.
 * getStandartRequest builds each request from the table name and the stored mid, and each caller
 * adds one command: list, add, delete or rename. loadDir parses the list reply with SAX. The edit
 * methods update the local list and send the matching command.
 */
package seltevo.billing.module.tariff.directory;

import seltevo.billing.module.common.Request;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.common.Utils;

public abstract class TableDirectory extends DefaultDirectory {
    /**
     * Stored by loadDir and sent as the module ID in each later request, so edits use the mid of
     * the last load.
     */
    protected int mid = -1;

    protected void loadDir(int mid) {
        this.mid = mid;
        Request request = getStandartRequest();
        request.setAttribute("title_column", getTitleColumn());
        request.setAttribute("command", "list");
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // внешние сущности в ответе сервера не разрешаются
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader parser = saxParser.getXMLReader();
            parser.setContentHandler(new DefaultHandler() {
                private boolean isData = false;
                private boolean isList = false;

                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (!isData && "data".equals(qName)) {
                        isData = true;
                    }
                    if (isData && !isList && "list".equals(qName)) {
                        isList = true;
                    }
                    // Only item elements inside list inside data count; e.g. <data><list><item
                    // id="7" value="X"/></list></data> adds code 7 titled X, while a non-numeric
                    // id throws and ends parsing with the items read so far.
                    if (isData && isList && "item".equals(qName)) {
                        DirectoryItem di = new DirectoryItem();
                        di.setCode(Integer.parseInt(attributes.getValue("id")));
                        di.setTitle(attributes.getValue("value"));
                        items.add(di);
                    }
                }

                // Resetting the flags makes the handler ignore any item that follows a closing
                // list or data tag.
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (isData && "data".equals(qName)) {
                        isData = false;
                    }
                    if (isList && "list".equals(qName)) {
                        isList = false;
                    }
                }
            });
            // A null reply or a parse error is printed and leaves the list with whatever was added
            // before it.
            parser.parse(new InputSource(new StringReader(getString(request))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Request getStandartRequest() {
        Request request = new Request();
        request.setModule("admin");
        request.setModuleID(mid);
        request.setAction("PairsFromTable");
        request.setAttribute("table", getTableName());
        return request;
    }

    public int addValue(String value) {
        Request request = getStandartRequest();
        request.setAttribute("command", "add");
        request.setAttribute("title", value);
        Document doc = getDoc(request);
        // Without a reply nothing is added locally and -1 is returned.
        if (doc == null) {
            return -1;
        }
        DirectoryItem di = new DirectoryItem();
        // The new code is the id attribute of the reply's root element; the item is inserted at
        // the front of the list.
        di.setCode(Utils.parseInt(doc.getDocumentElement().getAttribute("id")));
        di.setTitle(value);
        items.add(0, di);
        return di.getCode();
    }

    public void removeValue(int code) {
        // The delete command is sent only when the code was in the local list, which is updated
        // first.
        if (deleteByCode(code)) {
            Request request = getStandartRequest();
            request.setAttribute("command", "delete");
            request.setAttribute("id", String.valueOf(code));
            getDoc(request);
        }
    }

    public void renameValue(int code, String newName) {
        DirectoryItem di = getItem(code);
        if (di != null) {
            // The local title changes before the rename request is sent, and the reply is not
            // checked.
            di.setTitle(newName);
            Request request = getStandartRequest();
            request.setAttribute("command", "rename");
            request.setAttribute("title", newName);
            request.setAttribute("id", String.valueOf(code));
            getDoc(request);
        }
    }

    protected abstract String getTableName();

    protected String getTitleColumn() {
        return "title";
    }
}
