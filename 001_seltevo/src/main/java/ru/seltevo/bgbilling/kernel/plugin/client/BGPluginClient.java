/*
 * Plugin descriptor on the client side, adding lookup of a table element by id within the plugin's
 * XML document.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.XMLUtils;

public class BGPluginClient extends BGPluginBase {

    @Override
    public void setDocument(Document document) {
        super.setDocument(document);
    }

    public Element getTable(String tableId) {
        // The id is inserted into the XPath between single quotes, so it selects the first table
        // element whose id attribute equals it.
        String path = "/plugin/tables/table[@id='" + tableId + "']";
        return XMLUtils.selectElement(document, path);
    }

}
