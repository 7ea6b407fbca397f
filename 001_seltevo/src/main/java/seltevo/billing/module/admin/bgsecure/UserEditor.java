/*
 * Swing editor panel for one billing user: setData fetches the user with a "GetUser" request and
 * fills the form, and the OK button runs updateData, which checks the input and sends everything
 * back as "UpdateUser". The public init(frame, module, mid) must run before setData, because it
 * sets up the action panel and status items; setData then runs the private init() once to load the
 * group, contract-group and contract-parameter choices. Two shared action sets keep group-granted
 * actions apart from the user's own, so only the user's own actions are saved. An id of null or
 * "0" opens a blank form for a new user.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class UserEditor extends BGPanel {
    /**
     * Holds the full name (shown under "Полное имя") and is sent as "name"; the login lives in
     * userLogin.
     */
    private JTextField userName = new JTextField();
    private BGComboBox pidCombo = new BGComboBox();
    private JTextField userLogin = new JTextField();
    private JTextField userEmail = new JTextField();
    private JTextField userDescr = new JTextField();
    private BGComboBox statusCombo = new BGComboBox();
    private ActionsPanel actionsPanel = new ActionsPanel();
    private JPasswordField userPassword1 = new JPasswordField();
    private JPasswordField userPassword2 = new JPasswordField();
    private BGControlPanelListSelect groupListPanel = new BGControlPanelListSelect();
    private BGControlPanelListSelect contractGroupList = new BGControlPanelListSelect();
    /**
     * Only one of the AND/OR radio buttons can be on, because jbInit puts both in one ButtonGroup;
     * OR is saved as "0" and AND as "1".
     */
    private JRadioButton contractGroupsModeAnd = new JRadioButton("И");
    private JRadioButton contractGroupsModeOr = new JRadioButton("ИЛИ");
    private BGControlPanelListSelect contractParameterList = new BGControlPanelListSelect();
    private BGControlPanelContractSelect contractSelect = new BGControlPanelContractSelect(false, true, true);
    private ConfigPanel configPanel = new ConfigPanel();
    /**
     * Actions that come from the user's groups; they are shown disabled and removed before saving.
     */
    private Set<String> groupActionSet = new HashSet<>();
    /**
     * Union of the user's own actions and all group actions; it is rebuilt in setData and again in
     * updateData.
     */
    private Set<String> allActionSet = new HashSet<>();
    private MenuRestrictPanel mrPanel = new MenuRestrictPanel(false);

    /**
     * Any exception from the layout build is only printed, so the panel is still created, possibly
     * with only part of its layout.
     */
    public UserEditor() {
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the layout only; no data is loaded here, because module and id are not set yet.
     */
    private void jbInit() throws Exception {
        JPanel topPanel = new JPanel();
        JPanel bottomPanel = new JPanel();

        BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();

        topPanel.setLayout(new GridBagLayout());
        topPanel.setBorder(new BGTitleBorder(" Информация о пользователе "));
        // Fixed 330x24 sizes keep the four text fields, and so the left column, at the same width
        // whatever their content.
        userDescr.setMinimumSize(new Dimension(330, 24));
        userDescr.setPreferredSize(new Dimension(330, 24));
        userDescr.setColumns(30);
        userName.setMinimumSize(new Dimension(330, 24));
        userName.setPreferredSize(new Dimension(330, 24));
        userName.setColumns(30);
        userLogin.setMinimumSize(new Dimension(330, 24));
        userLogin.setPreferredSize(new Dimension(330, 24));
        userLogin.setColumns(30);
        userEmail.setMinimumSize(new Dimension(330, 24));
        userEmail.setPreferredSize(new Dimension(330, 24));
        userEmail.setColumns(30);

        okCancelPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                        okCancelPerformed(e);
                }
        });

        bottomPanel.setLayout(new GridBagLayout());
        bottomPanel.setBorder(new BGTitleBorder(" Пароль пользователя "));
        // The 4-pixel width is only a floor; the HORIZONTAL fill with weightx 1.0 below stretches
        // both password fields across the column.
        userPassword1.setMinimumSize(new Dimension(4, 24));
        userPassword1.setPreferredSize(new Dimension(4, 24));
        userPassword2.setMinimumSize(new Dimension(4, 24));
        userPassword2.setOpaque(true);
        userPassword2.setPreferredSize(new Dimension(4, 24));

        // Contract binding box: a contract parameter from pidCombo and a contract from
        // contractSelect, sent as "contractPid" and "contractCid".
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Параметр:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(pidCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));


        panel.add(new JLabel("Договор:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(contractSelect, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        panel.setBorder(new BGTitleBorder(" Привязка к договору "));

        int row = 0;

        topPanel.add(new JLabel("Пользователь:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(userLogin, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        row++;

        topPanel.add(new JLabel("Полное имя:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(userName, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        row++;

        topPanel.add(new JLabel("E-mail:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        topPanel.add(userEmail, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        row++;

        topPanel.add(new JLabel("Описание:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        topPanel.add(userDescr, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        row++;

        topPanel.add(new JLabel("Статус:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        topPanel.add(statusCombo, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // Grid positions, not add order, fix the rows: password in row 0, confirmation in row 1,
        // even though userPassword2 is added first.
        bottomPanel.add(new JLabel("Пароль:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        bottomPanel.add(new JLabel("Подтверждение:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        bottomPanel.add(userPassword2, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        bottomPanel.add(userPassword1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        groupListPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        actionsPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        contractParameterList.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        configPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(contractGroupsModeOr);
        buttonGroup.add(contractGroupsModeAnd);
        JPanel contractGroupPanel = new JPanel(new GridBagLayout());
        contractGroupPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        contractGroupPanel.add(new JLabel("Режим совпадения:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
        contractGroupPanel.add(contractGroupsModeAnd, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        contractGroupPanel.add(contractGroupsModeOr, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The group list spans all three columns under the mode row and takes all spare space
        // (weights 1, fill BOTH).
        contractGroupPanel.add(contractGroupList, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
        
        JTabbedPane rightPanel = new JTabbedPane();
        rightPanel.add(groupListPanel,                          "Группы");
        rightPanel.add(actionsPanel,                            "Действия");
        rightPanel.add(contractGroupPanel,                      "Группы договоров");
        rightPanel.add(contractParameterList,                   "Запрещенные параметры");

        contractGroupList.setToolTipText("Группы договоров, с которыми возможны выбранные действия");
        contractParameterList.setToolTipText("Запрещенные к редактированию параметры договора");

        rightPanel.add(configPanel,                             "Конфигурация");
        rightPanel.add(mrPanel,                                 "Пункты меню");

        configPanel.setToolTipText("Дополнительные настройки пользователей");

        setLayout(new GridBagLayout());
        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The tabbed pane sits in column 1, spans rows 0 to 2 beside the three left panels and
        // gets all extra width and height; the button bar below spans both columns in row 3.
        add(rightPanel, new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(panel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(okCancelPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
    }

    private void okCancelPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // "reset" reloads from the server and drops unsaved edits; "cancel" only hides the panel
        // and sends nothing.
        if("reset".equals(actionCommand)) setData();
        else if("ok".equals(actionCommand)) updateData();
        else if("cancel".equals(actionCommand)) setVisible(false);
        else if("help".equals(actionCommand)) openHelp(getClass().getName());
    }

    @Override
    public void setData() {
        // The choice lists are loaded from the server only on the first call, so later reloads
        // fetch just the user.
        if(!init) {
            init = true;
            init();
        }
        // Both sets are cleared first so that actions of a user shown earlier do not carry over
        // into this one.
        groupActionSet.clear();
        allActionSet.clear();
        if(id != null && !id.equals("0")) {
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetUser");
            request.setAttribute("id", id);
            Document doc = TransferManager.getDocument(request);
            if(ClientUtils.checkStatus(this, doc)) {
                Element user = XMLUtils.getElement(doc, "user");
                userLogin.setText(XMLUtils.getAttributeValue(user, "login", ""));
                userName.setText(XMLUtils.getAttributeValue(user, "name", ""));
                userEmail.setText(XMLUtils.getAttributeValue(user, "email", ""));
                userDescr.setText(XMLUtils.getAttributeValue(user, "descr", ""));
                // Both fields get the same 16-character placeholder, so an unchanged form passes
                // the length (16 >= 5) and match checks in updateData and sends no new password
                // hash.
                userPassword1.setText("passwordpassword");
                userPassword2.setText("passwordpassword");
                groupListPanel.setListValues(user.getAttribute("groups"));
                setActionList(allActionSet, user.getAttribute("actions"));
                // Must follow setListValues above: setGroupAction reads the group ids from
                // groupListPanel and fills groupActionSet and allActionSet.
                setGroupAction();
                // The panel shows every action, and group-granted ones are then disabled, so only
                // the user's own actions can be switched.
                actionsPanel.setActions(getActionStringFromSet(allActionSet));
                actionsPanel.setDisabledActions(getActionStringFromSet(groupActionSet));
                contractGroupList.setListValues(user.getAttribute("contractGroups"));
                // A missing or unparsable value falls back to 0 and selects OR; e.g. "1" selects
                // AND and "0" selects OR.
                if(Utils.parseInt(user.getAttribute("contractGroupsMode"), 0) > 0)
                    contractGroupsModeAnd.setSelected(true);
                else
                    contractGroupsModeOr.setSelected(true);
                contractParameterList.setListValues(user.getAttribute("pids"));
                ClientUtils.setComboBoxSelection(statusCombo, user.getAttribute("status"));
                ClientUtils.setComboBoxSelection(pidCombo, user.getAttribute("contractPid"));
                contractSelect.setContracts(user.getAttribute("contractCid"), user.getAttribute("contractTitle"));

                // The lines of the reply's "config" node are joined into one string for the config
                // editor.
                String config = ClientUtils.linesToString((Element) XMLUtils.getNode(doc, "config"));
                configPanel.setConfigText(config);
                // The menu panel is loaded only for an existing user; the new-user branch leaves
                // it unchanged.
                mrPanel.setUserOrGroupID(Utils.parseInt(id));
                mrPanel.setData();
            }
        } else {
            // New-user branch: fields are blanked and both combos go to index 0, which is the "0"
            // item that init adds to each of them.
            userName.setText("");
            userEmail.setText("");
            userDescr.setText("");
            userLogin.setText("");
            userPassword1.setText("");
            userPassword2.setText("");
            actionsPanel.setActions("");
            statusCombo.setSelectedIndex(0);
            pidCombo.setSelectedIndex(0);
            contractSelect.setContracts("", "");
            contractGroupList.setListItemSelected(false);
            contractParameterList.setListItemSelected(false);
            contractGroupsModeOr.setSelected(true);
        }
    }

    /**
     * Each request below fills its list only when checkStatus accepts the reply, so a failed
     * request leaves that list empty and the rest still load.
     */
    private void init() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("GroupList");
        Document doc = TransferManager.getDocument(request);
        if(ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildList(groupListPanel.getList(), XMLUtils.getElement(doc, "list"));
        }

        request = new Request();
        request.setModule("contract");
        request.setAction("ListGroups");
        doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(contractGroupList.getList(), XMLUtils.getElement(doc, "groups"));

        request = new Request();
        request.setModule("admin");
        request.setAction("ContractParameters");
        doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildList(contractParameterList.getList(), XMLUtils.getElement(XMLUtils.getElement(doc, "table"), "data"));
        }

        // The same "ContractParameters" action, limited by type "8", gives the choices for the
        // binding combo rather than for the forbidden-parameter list.
        request = new Request();
        request.setModule("admin");
        request.setAction("ContractParameters");
        request.setAttribute("type", "8");
        doc = TransferManager.getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildComboBox(pidCombo, XMLUtils.getElement(XMLUtils.getElement(doc, "table"), "data"), null);
        }
        // The empty "0" entry is inserted after the list is built, so it is always at index 0,
        // even when the request above fails.
        pidCombo.insertItemAt(new ComboBoxItem("0", ""), 0);
        pidCombo.setSelectedIndex(0);
    }

    /**
     * Validates login and password, sends the whole form, and closes the panel only on a
     * successful reply.
     */
    private void updateData() {
        // The login is trimmed before the check, so "a " (length 1 after trim) is rejected and
        // nothing is sent.
        if(userLogin.getText().trim().length() < 2) {
            JOptionPane.showMessageDialog(this, "Поле \"Пользователь\" должно содержать от 2 до 20 символов", "Сообщение", JOptionPane.OK_OPTION);
            return;
        }

        char[] pswd1 = userPassword1.getPassword();
        char[] pswd2 = userPassword2.getPassword();

        // Passwords shorter than 5 characters are rejected first; otherwise the two are compared
        // character by character, e.g. "abcde" and "abcdf" differ in the last character and give
        // the mismatch message.
        if(pswd1 != null && pswd1.length >= 5) {
            fl = false;
            if(pswd2 != null && pswd1.length == pswd2.length) {
                for(int i = 0; i < pswd1.length; i++) {
                    if(pswd1[i] != pswd2[i]) {
                        fl = true;
                        break;
                    }
                }
            } else fl = true;

            if(fl) {
                JOptionPane.showMessageDialog(this, "Пароли не совпадают", "Сообщение", JOptionPane.OK_OPTION);
                return;
            }
        } else {
            JOptionPane.showMessageDialog(this, "Пароль должен содержать от 5 до 20 символов", "Сообщение", JOptionPane.OK_OPTION);
            return;
        }
        
        // Each field value is trimmed before it is sent, and the id is sent as it is, including
        // null or "0" for a new user.
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateUser");
        request.setAttribute("id", id);
        request.setAttribute("login", userLogin.getText().trim());
        request.setAttribute("name", userName.getText().trim());
        request.setAttribute("email", userEmail.getText().trim());
        request.setAttribute("descr", userDescr.getText().trim());
        request.setAttribute("groups", groupListPanel.getListValues());
        // Unselected AND is treated as OR is not: the value is "0" only when OR is selected,
        // otherwise "1".
        request.setAttribute("contractGroupsMode", contractGroupsModeOr.isSelected() ? "0" : "1");
        request.setAttribute("contractGroups", String.valueOf(contractGroupList.getValue()));
        request.setAttribute("pids", contractParameterList.getListValues());

        // The user's own actions are rebuilt from the panel and the group-granted ones are
        // removed, e.g. panel {a,b,c} with group {b} sends "a,c", in no fixed order.
        allActionSet.clear();
        setActionList(allActionSet, actionsPanel.getActions());
        allActionSet.removeAll(groupActionSet);
        request.setAttribute("actions", getActionStringFromSet(allActionSet));

        // Both casts rely on the combos holding only ComboBoxItem entries, as init and init(frame,
        // module, mid) add them.
        ComboBoxItem item = (ComboBoxItem) statusCombo.getSelectedItem();
        request.setAttribute("status", item.getObject());

        item = (ComboBoxItem) pidCombo.getSelectedItem();
        request.setAttribute("contractPid", item.getObject());

        request.setAttribute("contractCid", contractSelect.getContracts());
        
        // the placeholder text means the password was left unchanged
        if(!"passwordpassword".equals(new String(pswd1))) {
            // Only the digest from Utils.getDigest is sent, never the plain password.
            request.setAttribute("user_pswd", Utils.getDigest(new String(pswd1)));
        }

        request.setAttribute("config", configPanel.getConfigText());

        // On a failed reply the panel stays open with the user's edits kept.
        if(ClientUtils.checkStatus(this, TransferManager.getDocument(request))) {
            setVisible(false);
        }
    }

    /**
     * Must run before setData: it sets the module, loads the action catalogue and adds the status
     * choices.
     */
    @Override
    public void init(JFrame frame, String module, int mid) {
        super.init(frame, module, mid);
        actionsPanel.init(frame, module, mid);
        actionsPanel.setData();
        // Status codes "0" and "1"; "0" is at index 0, which the new-user branch of setData
        // selects.
        statusCombo.addItem(new ComboBoxItem("0", "работает"));
        statusCombo.addItem(new ComboBoxItem("1", "заблокирован"));
        contractSelect.init(frame, module, mid);
    }

    /**
     * Sends one "GetGroup" request for each comma-separated group id selected in groupListPanel;
     * an empty selection sends none.
     */
    public void setGroupAction() {
        String groupList = groupListPanel.getListValues();
        StringTokenizer st = new StringTokenizer(groupList, ",");
        while(st.hasMoreTokens()) {
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetGroup");
            request.setAttribute("id", st.nextToken().trim());
            Document doc = TransferManager.getDocument(request);
            if(ClientUtils.checkStatus(this, doc)) {
                Element group = XMLUtils.getElement(doc, "group");
                // Each group's actions go into both sets, so they end up disabled in the panel yet
                // still shown as granted.
                setActionList(groupActionSet, group.getAttribute("actions"));
                setActionList(allActionSet, group.getAttribute("actions"));
            }
        }
    }

    /**
     * Splits on commas, trims each token and adds it to the set, so duplicates collapse;
     * StringTokenizer skips empty tokens, e.g. "a, b,,a" adds {a, b}.
     */
    private void setActionList(Set<String> set, String action) {
        StringTokenizer st = new StringTokenizer(action, ",");
        while(st.hasMoreTokens()) {
            set.add(st.nextToken().trim());
        }
    }

    /**
     * Joins the set with commas in HashSet iteration order, which is not fixed; an empty set gives
     * "".
     */
    private String getActionStringFromSet(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        for(String val : set) {
            sb.append(val);
            sb.append(",");
        }
        // Drops the trailing comma left by the loop, e.g. "a,b," becomes "a,b".
        if (sb.length()>0) {
            sb.replace(sb.length()-1, sb.length(), "");
        }
        return sb.toString();
    }
}
