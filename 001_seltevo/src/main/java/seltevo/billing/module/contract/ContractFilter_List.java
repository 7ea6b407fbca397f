/*
 * Filter panel that searches contracts by the values of one list-type parameter. The inherited
 * paramsCombo selects a parameter, and every selection change asks the server (module admin,
 * action ListValues) for that parameter's possible values, then rebuilds valuesPanel from the
 * returned "values" element. doFilter sends the chosen parameter id and values with search kind 7,
 * while putParams instead copies them into a caller's map under listParameter_ keys. Parameter
 * choices come either from a given element or from an admin ListParamsInfo request, and both paths
 * reload the values right after.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ContractFilter_List extends ContractFilter_Default {

    /**
     * Фреймый контейнер для полей поиска.
     */
    private JPanel topPanel = new JPanel();

    /**
     * Панель выбора значений параметра.
     */
    protected BGControlPanelListSelect valuesPanel = new BGControlPanelListSelect();

    /**
     * When true the panel is built without its own search and reset buttons, so searching has to
     * be triggered from outside through doFilter or putParams.
     */
    private boolean filter;

    public ContractFilter_List() {
        this(false);
    }

    /**
     * filter must be stored before jbInit runs, because jbInit reads it to decide whether to build
     * the button row.
     */
    public ContractFilter_List(boolean filter) {
        this.filter = filter;
        jbInit();
    }

    private void jbInit() {
        this.setLayout(new GridBagLayout());

        // --- Поиск по параметрам
        topPanel.setLayout(new GridBagLayout());
        topPanel.add(paramsCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 1, 1));
        // The button row exists only in standalone mode, where the search button runs doFilter
        // with a new page.
        if (!filter) {
            JButton okButton = new JButton(">>>");
            JButton cancelButton = new JButton("X");

            JPanel okCancelPanel = new JPanel(new GridBagLayout());
            okCancelPanel.add(Box.createHorizontalStrut(1), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            okCancelPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            okCancelPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
            topPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 1, 1));
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    doFilter(true);
                }
            });
        }

        BGTitleBorder border = new BGTitleBorder();
        border.setTitleName(" Параметр ");
        topPanel.setBorder(border);

        border = new BGTitleBorder();
        border.setTitleName(" Значения ");
        valuesPanel.setBorder(border);

        // The parameter box is row 0 with no vertical weight, while valuesPanel in row 1 takes
        // weighty 1.0 and all extra height.
        this.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

        this.add(valuesPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1));

        // Each change of the selected parameter reloads the value list, keeping valuesPanel in
        // step with the combo.
        paramsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setParamValues();
            }
        });
    }

    /**
     * Вызывается при выборе параметра для поиска, загружает возможные значения
     * выбранного параметра.
     */
    protected void setParamValues() {
        // The selected item wraps the parameter id, which is sent as the pid attribute. With no
        // selection nothing is requested and the old values stay shown.
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        if (pidItem != null) {
            Request req = new Request();
            req.setModule("admin");
            req.setAction("ListValues");
            req.setAttribute("pid", pidItem.getObject());

            Document doc = getDocument(req);
            // The list is rebuilt only when the reply passes checkStatus, and otherwise
            // valuesPanel keeps its previous content.
            if (ClientUtils.checkStatus(this, doc)) {
                Element values = XMLUtils.getElement(doc, "values");
                ClientUtils.buildList(valuesPanel.getList(), values);
            }
        }
    }

    /**
     * Fills the combo from the given element with code 7, the same number doFilter uses, then
     * loads values for whichever parameter ends up selected.
     */
    public void setParametersList(Element el) {
        setParameters(el, "7", false, true);
        setParamValues();
    }

    /**
     * Loads the parameter list from the server instead of from an element. If the status check
     * fails, neither the combo nor the values change.
     */
    public void setParametersList() {
        Request req = new Request();
        req.setModule("admin");
        req.setAction("ListParamsInfo");
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc)) {
            setParameters(XMLUtils.getElement(doc, "params"), false, true);
            setParamValues();
        }
    }

    /**
     * Осуществляет поиск договоров по параметрам.
     */
    public void doFilter(boolean new_page) {
        // The search runs only when a parameter is selected and at least one value is chosen, and
        // otherwise the call does nothing. For example, a selected pid with getListValues
        // returning "" sends no request.
        HashMap<String, Object> params = new HashMap<String, Object>();
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();
        if (pidItem != null && values.length() > 0) {
            params.put("pid", pidItem.getObject());
            params.put("values", values);
            openPanel.doFilter(params, 7, new_page);
        }
    }

    /**
     * Writes the current choice into a caller-owned map, or removes both keys when the choice is
     * incomplete, so a value left from an earlier call cannot survive into the next search.
     */
    public void putParams(Map<String, Object> params) {
        ComboBoxItem pidItem = (ComboBoxItem) paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();
        if (pidItem != null && values.length() > 0) {
            params.put("listParameter_pid", pidItem.getObject());
            params.put("listParameter_values", values);
        } else {
            params.remove("listParameter_pid");
            params.remove("listParameter_values");
        }
    }

    /**
     * Refreshing the panel reloads the values for the currently selected parameter.
     */
    @Override
    public void setData() {
        setParamValues();
    }
}
