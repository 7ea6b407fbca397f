/*
 * Mask filter panel: the user types a mask into a text field, picks parameters in the inherited
 * paramsList and presses >>> to filter, while X clears the mask. doFilter sends the mask and the
 * selected parameters to openPanel under code 11, the same code setParametersList passes to the
 * inherited setup.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.contract.ContractFilter_Default;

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

public class ObjectFilter_Text extends ContractFilter_Default
{
    private JTextField value_TF = new JTextField();
    private JButton okButton = new JButton(">>>");
    private JButton resetButton = new JButton("X");

    public ObjectFilter_Text()
    {
        // The layout is built first, and both buttons then only route to doFilter or resetAction.
        jbInit();

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Pressing >>> always passes true for new_page.
                doFilter(true);
            }
        });

        resetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                resetAction();
            }
        });
    }

    private void jbInit()
    {
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        value_TF.setMinimumSize(new Dimension(100, 24));
        value_TF.setPreferredSize(new Dimension(100, 24));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());

        // Only the text field has horizontal weight, so it takes the spare width while the X and
        // >>> buttons keep their preferred size on the right.
        topPanel.add(value_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(resetButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        BGTitleBorder border = new BGTitleBorder();
        border.setTitleName(" Маска ");
        topPanel.setBorder(border);

        // paramsList is the only child with vertical weight, so it takes all the height left below
        // the mask row.
        add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        border = new BGTitleBorder();
        border.setTitleName(" Параметры ");
        paramsList.setBorder(border);
    }

    private void resetAction()
    {
        // Only the text is cleared; the parameter selection stays and no filter request is sent.
        value_TF.setText("");
    }

    public void doFilter(boolean new_page)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // The mask is sent as typed, empty or not; no check is made here.
        params.put("parameter", value_TF.getText());
        params.put("parameters", paramsList.getListValues());

        openPanel.doFilter(params, 11, new_page);
    }

    public void setParametersList(Element el)
    {
        setParameters(el, "11", true, false);
    }
}
