/*
 * Base tab panel for contract pattern editing. It provides four hooks whose default bodies do
 * nothing: loading from a document, showing one pattern, resetting, and writing into a request.
 * Subclasses override the ones they use. It also provides `getIntValue`, a helper for reading
 * integer attributes from XML.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PatternBaseTabPanel extends BGPanel
{
    /**
     * Keys passed to subclass tables' `setHeader` to choose a header layout from the module
     * document.
     */
    protected static final String TABLE_PATTERN_RADIO = "pattern_radio";
    protected static final String TABLE_PATTERN_CHECK = "pattern_check";

    // -------------------------------------------- конструктор -------------------------------------------------------

    public PatternBaseTabPanel()
    {
        // Sets `rb_name`, a field not declared here, before any subclass constructor body runs, so
        // subclasses can use it when building their tables.
        rb_name = ClientUtils.getRBName(this);
    }

    // ---------------------------------------------- интерфейс -------------------------------------------------------

    public void setData(Document doc)
    {
    }

    @SuppressWarnings("EmptyMethod")
    public void setPatternData(Element pattern)
    {
    }

    @SuppressWarnings("EmptyMethod")
    public void resetData()
    {
    }

    @SuppressWarnings("EmptyMethod")
    public void setRequestData(Request request)
    {
    }

    // ------------------------------------------------- утилиты ------------------------------------------------------

    protected int getIntValue(Node node, String name, int defaultValue)
    {
        // The default is turned into a string for a missing attribute and then parsed back.
        // Example: an absent attribute with default 0 yields "0", then 0; a non-numeric value also
        // falls back to the default.
        String sValue = XMLUtils.getAttributeValue(node, name, String.valueOf(defaultValue));
        return Utils.parseInt(sValue, defaultValue);
    }
}
