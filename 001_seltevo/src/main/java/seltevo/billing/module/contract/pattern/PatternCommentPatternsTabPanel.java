/*
 * A tab holding one table of comment patterns chosen by a radio column. `setData` fills the rows
 * from the `comment_patterns` node. `setPatternData` and `resetData` set the radio value from a
 * pattern's `title_pattern_id` or to 0. `setRequestData` writes the radio value back under the
 * same attribute name. `setData` should come first, so the radio calls have rows to act on.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class PatternCommentPatternsTabPanel extends PatternBaseTabPanel
{
    /**
     * Same attribute name is read from the pattern element and written to the request.
     */
    private static final String TITLE_PATTERN_ID = "title_pattern_id";
    private static final String COMMENT_PATTERNS = "comment_patterns";

    private BGTable commPatternsTable = new BGTable();

    // --------------------------------------------- конструктор ------------------------------------------------------

    public PatternCommentPatternsTabPanel(Document moduleDoc)
    {
        setLayout(new GridBagLayout());
        add(new JScrollPane(commPatternsTable),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The header uses the radio layout key, so the table offers a single choice.
        commPatternsTable.setHeader(rb_name, moduleDoc, TABLE_PATTERN_RADIO);
    }

    // ---------------------------------------------- интерфейс -------------------------------------------------------

    @Override
    public void setData(Document doc)
    {
        // Replaces the table rows with the children of the `comment_patterns` node in the loaded
        // document.
        commPatternsTable.updateData(XMLUtils.getNode(doc, COMMENT_PATTERNS));
    }

    @Override
    public void setPatternData(Element pattern)
    {
        // A pattern without `title_pattern_id`, or with a non-numeric one, gives 0, the same as
        // `resetData`.
        commPatternsTable.setRadioValue(1, getIntValue(pattern, TITLE_PATTERN_ID, 0));
    }

    @Override
    public void resetData()
    {
        // Sets 0, the value `setPatternData` uses when the attribute is missing.
        commPatternsTable.setRadioValue(1, 0);
    }

    @Override
    public void setRequestData(Request request)
    {
        // Writes the radio value read from the table into the request.
        request.setAttribute(TITLE_PATTERN_ID, commPatternsTable.getRadioValue(0, 1));
    }
}
