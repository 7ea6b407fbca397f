/*
 * Swing filter panel that searches contracts by e-mail. A text field with reset and search buttons
 * sits in a titled "Условие" box above the inherited parameter list. Pressing search gathers the
 * typed address and the selected parameter values into a map and hands it to openPanel.doFilter
 * with search kind 3, asking for a new page. Reset only clears the text field, and
 * setParametersList fills the parameter list using the same code 3.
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

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

public class ContractFilter_Email extends ContractFilter_Default {

    /**
     * Holds the address text, which is sent unchanged, so an empty field still produces a search
     * with an empty "mail" value.
     */
    private JTextField email_TF = new JTextField();

    /**
     * Кнока сброса данных поиска.
     */
    private JButton resetButton = new JButton("X");

    /**
     * Кнока для активации поиска.
     */
    private JButton okButton = new JButton(">>>");

    /**
     * Listeners are attached only after jbInit has built the layout, and each button acts on this
     * panel's own state.
     */
    public ContractFilter_Email() {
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

    private void jbInit() {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        // --- Поиск по email
        email_TF.setMinimumSize(new Dimension(100, 24));
        // Minimum and preferred width are both fixed at 100 pixels so GridBagLayout does not
        // collapse the field, while its weightx of 1.0 below still lets it grow wider.
        email_TF.setPreferredSize(new Dimension(100, 24));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        topPanel.add(new JLabel("E-mail:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        topPanel.add(email_TF, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

        JPanel okCancelPanel = new JPanel();
        okCancelPanel.setLayout(new GridBagLayout());
        okCancelPanel.add(Box.createHorizontalStrut(1), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        okCancelPanel.add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        okCancelPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        // The button row spans four columns of the inner panel, so it stretches under both the
        // label and the field, and its leading strut with weightx 1.0 pushes the two buttons to
        // the right edge.
        topPanel.add(okCancelPanel, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

        // The condition box takes row 0 with no vertical weight, while the parameter list in row 1
        // gets weighty 1.0 and absorbs all extra height.
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        BGTitleBorder border = new BGTitleBorder();
        border.setTitleName(" Условие ");
        topPanel.setBorder(border);
        // --- Поиск по email

        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        border = new BGTitleBorder();
        border.setTitleName(" Параметры ");
        paramsList.setBorder(border);
    }

    /**
     * Осуществляет поиск договоров по e-mail.
     */
    public void doFilter(boolean new_page) {
        // A fresh map is built on every call, so nothing from an earlier search carries over, and
        // new_page is passed through unchanged.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mail", email_TF.getText());
        params.put("parameters", paramsList.getListValues());
        openPanel.doFilter(params, 3, new_page);
    }

    /**
     * Устанавливает пустую строку в качестве e-mail.
     */
    private void resetAction() {
        email_TF.setText("");
    }

    /**
     * Uses the same code 3 that doFilter passes as the search kind, so the parameter list matches
     * this kind of search.
     */
    public void setParametersList(Element el) {
        setParameters(el, "3", true, false);
    }

}
