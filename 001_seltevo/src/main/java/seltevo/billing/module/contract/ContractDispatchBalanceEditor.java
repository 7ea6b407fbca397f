/*
 * Extends the base dispatch editor with a balance field placed in the base layout's extra row. It
 * uses its own load and save actions, fills the field from the param element's balance attribute
 * and sends it back in encoded form.
 */
package seltevo.billing.module.contract;

import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContractDispatchBalanceEditor extends ContractDispatchBaseEditor
{
    private JTextField dispatchBalance;

    @Override
    protected JPanel getExtraPanel()
    {
        // getExtraPanel is called from the base constructor, before this class's field
        // initializers run. The field has no initializer, so the value assigned here is not
        // overwritten afterwards.
        dispatchBalance = new JTextField();
        dispatchBalance.setSize(300, 12);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Баланс: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(dispatchBalance, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        return panel;
    }

    @Override
    protected void getExtraParams(Node node)
    {
        // node is the param element that the base setData read from the response.
        dispatchBalance.setText(((Element)node).getAttribute("balance"));
    }

    @Override
    protected String getLoadAction()
    {
        return "ContractDispatchBalanceEditor";
    }

    @Override
    protected String getSaveAction()
    {
        return "ContractDispatchBalanceEditorUpdate";
    }

    @Override
    protected void setExtraParams(Request req)
    {
        // The balance is sent only when the text is not blank. It is converted by
        // CommonDispatchUtils.setParametrBalance and prefixed with "balance_limit%v%".
        if(dispatchBalance.getText() != null && !dispatchBalance.getText().trim().equals(""))
            req.setAttribute("balance", new StringBuilder("balance_limit%v%").append(CommonDispatchUtils.setParametrBalance(dispatchBalance.getText())).toString());
    }
}
