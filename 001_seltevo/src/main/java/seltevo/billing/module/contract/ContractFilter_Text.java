/*
 * Filter panel that searches contracts by a mask typed into one text field, placed with reset and
 * search buttons in a titled "Маска" box above the inherited parameter list. The search button
 * builds a map with the mask and the chosen parameter values and passes it to openPanel.doFilter
 * with search kind 1, requesting a new page. Reset only clears the mask, and setParametersList
 * fills the parameter list using the same code 1.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGTitleBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

public class ContractFilter_Text extends ContractFilter_Default {

    /**
     * Mask text, sent as the "parameter" entry exactly as typed, including when it is empty.
     */
    private JTextField value_TF = new JTextField();

    /**
     * Кнока сброса данных поиска.
     */
    private JButton resetButton = new JButton("X");

    /**
     * Кнока для активации поиска.
     */
    private JButton okButton = new JButton(">>>");

    /**
     * Listeners are attached after jbInit so that both buttons already exist and are laid out.
     */
    public ContractFilter_Text() {
        jbInit();

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doFilter(true);
            }
        });

        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetAction();
            }
        });
    }

    /**
     * The field, reset and search buttons share one row of the mask box. Only the field has
     * horizontal weight, so it alone stretches with the panel.
     */
    private void jbInit() {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        // --- Поиск по маске
        value_TF.setMinimumSize(new Dimension(100, 24));
        value_TF.setPreferredSize(new Dimension(100, 24));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        topPanel.add(value_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // The mask box takes row 0 without vertical weight, while the parameter list in row 1 gets
        // weighty 1.0 and all extra height.
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        BGTitleBorder border = new BGTitleBorder();
        border.setTitleName(" Маска ");
        topPanel.setBorder(border);
        // --- Поиск по маске

        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        border = new BGTitleBorder();
        border.setTitleName(" Параметры ");
        paramsList.setBorder(border);
    }

    /**
     * Устанавливает пустую строку в качестве маски.
     */
    private void resetAction() {
        value_TF.setText("");
    }

    /**
     * Осуществляет поиск договоров по маске.
     */
    public void doFilter(boolean new_page) {
        // A new map is built on every call, so nothing from a previous search remains.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("parameter", value_TF.getText());
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, 1, new_page);
    }

    /**
     * Code 1 here matches the search kind that doFilter sends.
     */
    public void setParametersList(Element el) {
        setParameters(el, "1", true, false);
    }
}
