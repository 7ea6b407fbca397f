/*
 * Form for a rule with a name, a validity period, a comment, a set of groups and view-specific
 * values. View 1 shows one time field; view 2 shows a money field and a second time field,
 * switched through a card layout keyed "1" and "2". init or set chooses the view, edit fills the
 * form from a table row, refresh clears it, and okButtonClick sends the form as an
 * "UpdateDeleteTime" or "UpdateDeleteMoney" request. The type field decides which value fields are
 * sent, so init or set must run before okButtonClick.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class RuleEditor extends BGPanel
{
    /**
     * Identifier sent as the "id" attribute; it stays null until init is called.
     */
    private String tpid = null;
    /**
     * Current view as "1" or "2"; it is null until init or set is called.
     */
    private String type = null;
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
    /**
     * Cards "1" and "2" of jPanel1 hold the value fields for view 1 and view 2.
     */
    private CardLayout cardLayout1 = new CardLayout();
    private JPanel jPanel1 = new JPanel();
    private JTextField name = new JTextField();
    private IntTextField time = new IntTextField();
    /**
     * Time value used only by view 2, next to money.
     */
    private IntTextField timem = new IntTextField();
    private IntTextField money = new IntTextField();
    private BGControlPanelListSelect groups = new BGControlPanelListSelect();
    private JTextArea comment = new JTextArea();
    
    public RuleEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception
    {
        JPanel jPanel4 = new JPanel();
        JPanel jPanel5 = new JPanel();
        JPanel jPanel3 = new JPanel();
        JPanel jPanel2 = new JPanel();
        JPanel jPanel6 = new JPanel();
        JPanel jPanel8 = new JPanel();
        JPanel jPanel9 = new JPanel();
        JLabel jLabel3 = new JLabel();
        groups.setBorder(new BGTitleBorder(" Группы "));
        JScrollPane jScrollPane2 = new JScrollPane();
        BGTitleBorder bGTitleBorder2 = new BGTitleBorder();
        BGTitleBorder bGTitleBorder3 = new BGTitleBorder();
        BGTitleBorder bGTitleBorder4 = new BGTitleBorder();        
        BGTitleBorder bGTitleBorder5 = new BGTitleBorder();        
        BGTitleBorder bGTitleBorder6 = new BGTitleBorder();        
        BGTitleBorder bGTitleBorder7 = new BGTitleBorder();
        bGTitleBorder2.setTitle(" Срок");
        bGTitleBorder3.setTitle(" Сумма");
        bGTitleBorder4.setTitle(" Комментарий ");
        bGTitleBorder5.setTitle(" Название ");
        bGTitleBorder6.setTitle(" Сумма");
        bGTitleBorder7.setTitle(" Срок");
        jLabel3.setText("Группы:");
        setLayout(new GridBagLayout());
        jPanel1.setLayout(cardLayout1);
        jPanel2.setLayout(new GridBagLayout());
        jPanel3.setLayout(new GridBagLayout());
        jPanel3.setBorder(bGTitleBorder2);
        jPanel4.setLayout(new GridBagLayout());
        jPanel5.setLayout(new GridBagLayout());
        jPanel5.setBorder(bGTitleBorder4);
        jPanel6.setLayout(new GridBagLayout());        
        jPanel6.setBorder((bGTitleBorder5));        
        jPanel8.setLayout(new GridBagLayout());        
        jPanel8.setBorder(bGTitleBorder6);        
        jPanel9.setLayout(new GridBagLayout());        
        jPanel9.setBorder(bGTitleBorder7);
        name.setMinimumSize(new Dimension(160, 21));
        name.setColumns(20);
        comment.setMinimumSize(new Dimension(0, 51));
        comment.setRows(3);
        jScrollPane2.setMinimumSize(new Dimension(24, 51));
        // Row 0 holds the name, the period, the card panel and the group selector, which spans
        // both rows. Row 1 holds the comment across the first three columns.
        this.add(jPanel6, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel6.add(name, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));        
        // Card names match String.valueOf(view), so set and init can show a card straight from the
        // view number.
        jPanel1.add(jPanel3, "1");
        jPanel1.add(jPanel4, "2");
        jPanel3.add(time, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jPanel4.add(jPanel8, new GridBagConstraints(0, 0, 1, 1, 1.0, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel8.add(money, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jPanel9.add(timem, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jPanel4.add(jPanel9, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel1, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel5.add(jScrollPane2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5),
            0, 0));
        jScrollPane2.getViewport().add(comment, null);
        this.add(jPanel5, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(groups, new GridBagConstraints(3, 0, 1, 2, 1.0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Switches the card and the type together, so the fields shown and the fields sent agree.
     */
    public void set(int view)
    {
        cardLayout1.show(jPanel1, String.valueOf(view));
        type = String.valueOf(view);
    }
    
    public void edit(int view, Vector<?> row)
    {
        // Column 2 holds the period as two dates joined by '-'. Each date is set only if its token
        // is present, so a row with one date leaves the second date unchanged.
        StringTokenizer st = new StringTokenizer(row.get(2).toString(), "-");
        if (st.hasMoreTokens()) periodPanel.setDateString1(st.nextToken().trim());
        if (st.hasMoreTokens()) periodPanel.setDateString2(st.nextToken().trim());
        comment.setText(row.get(3).toString());
        name.setText(row.get(1).toString());
        // Column 5 holds the group mask. Text that does not parse is passed on as 0, the default
        // given to parseLong.
        groups.setListValues(Utils.maskToEnum(Utils.parseLong(row.get(5).toString(), 0L)));
        // Column 4 is the time for view 1 or the money for view 2, and column 6 is the second
        // time. Any other view leaves the value fields as they were. This method switches neither
        // the card nor the type.
        if (view == 1)
            time.setText((String) row.get(4));
        else if (view == 2)
        {
            money.setText((String) row.get(4));
            timem.setText((String) row.get(6));
        }
        
    }
    
    /**
     * Resets the text fields and dates but not the group selection or the view.
     */
    public void refresh()
    {
        name.setText("");
        money.setText("0");
        time.setText("0");
        timem.setText("0");
        periodPanel.setDateString1("");
        periodPanel.setDateString2("");
        // The old and new values differ, so listeners of "itemChange" are notified on every call.
        firePropertyChange("itemChange", "1", "2");
        comment.setText("");
    }
    
    public void init(String tpid, int view)
    {
        this.tpid = tpid;
        type = String.valueOf(view);
        cardLayout1.show(jPanel1, String.valueOf(view));
    }

    public void actionPerformed(ActionEvent e)
    {
    }
    
    /**
     * The action comes from the view argument, while the value attributes come from the type
     * field, so the two should match. type must already be set, or the equals call fails.
     */
    public boolean okButtonClick(String view)
    {
        Request request = new Request();
        request.setModule("contract");
        if ("1".equals(view))
            request.setAction("UpdateDeleteTime");
        else
            request.setAction("UpdateDeleteMoney");
        request.setAttribute("id", tpid);
        request.setAttribute("name", name.getText());
        if (type.equals("1"))
            request.setAttribute("time", time.getText());
        else
        {
            request.setAttribute("money", money.getText());
            request.setAttribute("time", timem.getText());
        }
        // Selected groups are sent as a mask, in the same form that edit reads from column 5.
        request.setAttribute("gr", String.valueOf(Utils.enumToMask(groups.getListValues())));
        request.setAttribute("date1", periodPanel.getDateString1());
        request.setAttribute("date2", periodPanel.getDateString2());
        request.setAttribute("comment", comment.getText());
        // Returns true only when the response passes the status check.
        return ClientUtils.checkStatus(this, getDocument(request));
    }
    
    /**
     * Gives callers direct access to the list inside the group selector.
     */
    public JList getGroupList()
    {
        return groups.getList();
    }
    
}
