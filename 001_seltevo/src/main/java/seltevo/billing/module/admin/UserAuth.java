/*
 * Shows a modal dialog where the user picks a billing database connection from a combo box, enters
 * a login and password, and either confirms the connection or switches to an editor card to create
 * or change a connection entry. The combo box is filled from DBInfoManager, with a local "NEW"
 * placeholder always first, and its item listener keeps the credential fields, checkboxes and
 * buttons in step with the authorization state of the selected entry. The shared mode field
 * decides which card is visible and what OK and Cancel do. In connect mode, OK writes the
 * credentials into the selected DBInfo, sets result to "ok" and hides the dialog. In editor mode,
 * OK saves through the manager, reloads the list and returns to the connect card. Callers read the
 * chosen entry back through getDbInfo and the update flag through isUpdate.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.DBInfoManager;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class UserAuth
        extends BGDialog {
    /**
     * These two values serve as the CardLayout card names and as the values of mode, so
     * show(jPanelCard, mode) picks the card directly.
     */
    private static final String MODE_CONNECT = "connect";
    private static final String MODE_EDITOR = "editor";


    /**
     * The OK/Cancel panel; both of its action commands are routed to
     * bGControlPanel_05_actionPerformed.
     */
    private BGButtonPanelOkCancel bGControlPanel_05 = new BGButtonPanelOkCancel();
    private BGButton editButton = new BGButton();
    private BGButton deleteButton = new BGButton();
    private JComboBox bdComboBox = new JComboBox();
    private BGTextField userLogin = new BGTextField();
    private JPasswordField userPswd = new JPasswordField();
    private BGTextField dbNameField = new BGTextField();
    private BGTextField dbURLField = new BGTextField();
    private BGTextField proxyHostField = new BGTextField();
    private BGTextField proxyPortField = new BGTextField();

    private JCheckBox saveCheckBox = new JCheckBox();
    private JCheckBox updateCheckBox = new JCheckBox();
    private JPanel jPanelCard = new JPanel();

    /**
     * Starts in connect mode; the edit button switches it to editor, and Cancel or a finished edit
     * switches it back.
     */
    private String mode = MODE_CONNECT;

    private JButton quitButton = new JButton();
    /**
     * The entry this dialog hands back. It is overwritten when OK is pressed, and setSelectedDB
     * overwrites it on every item it scans.
     */
    private DBInfo dbInfol = null;

    public DBInfo getDbInfo() {
        return dbInfol;
    }

    public void setDbInfo(DBInfo dbInfo) {
        this.dbInfol = dbInfo;
    }

    /**
     * Copies the stored login and password into the fields and does nothing when no entry is set.
     * A later combo selection runs the item listener, which overwrites these fields again.
     */
    public void setData() {
        if (dbInfol != null) {
            String login = dbInfol.getDbServerLogin();
            String password = dbInfol.getDbServerPassword();
            userLogin.setText(login);
            userPswd.setText(password);
        }
    }


    /**
     * jbInit failures are only printed, so construction goes on with whatever UI was built.
     * Filling the combo afterwards selects its first item, which runs the item listener. pack must
     * run after the items exist so the combo box is sized to them.
     */
    public UserAuth(JFrame frame) {
        super(frame);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadServers();
        pack();
        moveWindowToCenterScreen();
    }

    /**
     * Rebuilds the list from scratch: index 0 is always the synthetic local entry keyed "NEW", and
     * the manager's entries follow in their list order. While the list is cleared, the item
     * listener sees a null selection and returns early.
     */
    private void loadServers() {
        bdComboBox.removeAllItems();
        List<DBInfo> globalInfoList = DBInfoManager.getManager().geInfoLists();
        DBInfo info = new DBInfo();
        info.setLocalItem(true);
        info.setDbServerTitle("Создать новое подключение...");
        info.setDbServerKey("NEW");
        bdComboBox.addItem(info);
        for (int i = 0; i < globalInfoList.size(); i++) {
            bdComboBox.addItem(globalInfoList.get(i));
        }
    }

    public boolean isUpdate() {
        return updateCheckBox.isSelected();
    }


    /**
     * DO_NOTHING_ON_CLOSE makes the window's close box do nothing itself, so the dialog is left
     * through the OK/Cancel panel.
     */
    private void jbInit() throws Exception {
        getContentPane().setLayout(new GridBagLayout());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setResizable(true);
        setTitle("Авторизация");
        // Puts keyboard focus in the login field as soon as the dialog appears.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                this_windowOpened(e);
            }
        });


        bGControlPanel_05.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bGControlPanel_05_actionPerformed(e);
            }
        });
        // Switches to the editor card and copies the selected entry into the editor fields. The
        // fields are editable only for local entries, so entries that are not local are shown
        // read-only. For the "NEW" placeholder, the fields start from the placeholder's own title,
        // which the user types over.
        editButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mode = MODE_EDITOR;
                ((CardLayout) jPanelCard.getLayout()).show(jPanelCard, mode);
                DBInfo info = (DBInfo) bdComboBox.getSelectedItem();
                dbNameField.setText(info.getDBServerTitle());
                dbURLField.setText(info.getDBServerURL());
                proxyHostField.setText(info.getDbServerProxyHost());
                proxyPortField.setText(info.getDbServerProxyPort());
                dbNameField.setEditable(info.isLocalItem());
                dbURLField.setEditable(info.isLocalItem());
                proxyHostField.setEditable(info.isLocalItem());
                proxyPortField.setEditable(info.isLocalItem());
            }
        });
        // Deletes only local entries; for any other entry the click does nothing. The active
        // connection is refused by reference comparison. After confirmation the entry is removed,
        // the manager's flash is called, and the list is rebuilt.
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DBInfo info = (DBInfo) bdComboBox.getSelectedItem();
                if (info.isLocalItem()) {
                    DBInfo activeInfo = DBInfoManager.getManager().getActiveDBInfo();
                    if (activeInfo == info) {
                        JOptionPane.showMessageDialog(null, "Вы не можите удалить активное соединение", "Сообщение", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (JOptionPane.showConfirmDialog(null, "Удалить соединение " + info.getDbServerTitle(), "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        DBInfoManager.getManager().removeServer(info);
                        DBInfoManager.getManager().flash();
                        loadServers();
                    }

                }

            }
        });
        // Asks for confirmation, then unlocks the credential fields and disconnects the selected
        // entry. The button is visible only while the selected entry is authorized.
        quitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DBInfo info = (DBInfo) bdComboBox.getSelectedItem();
                if (JOptionPane.showConfirmDialog(null, "Текущее соединение  с сервером " + info.getDbServerTitle() + " под пользователем " + info.getDbServerLogin() +
                        " будет сброшенно. Продолжить? ", "Сообщение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    userLogin.setEditable(true);
                    userPswd.setEditable(true);
                    DBInfoManager.getManager().disconnect(info);
                }
            }
        });


        jPanelCard.setLayout(new CardLayout());
        jPanelCard.add(getConnectPanel(), MODE_CONNECT);
        jPanelCard.add(getEditorPanel(), MODE_EDITOR);

        // The card panel takes all extra width and height (weights 1,1), while the button row
        // below only stretches horizontally.
        getContentPane().add(jPanelCard, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        getContentPane().add(bGControlPanel_05, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(bGControlPanel_05.getButtonOk());

        // Fires on both deselection and selection; the null check covers the moment when the list
        // is empty during loadServers. An authorized entry locks the credentials and both
        // checkboxes and shows the quit button. Delete requires a local entry at index above 0, so
        // the local "NEW" placeholder at index 0 can never be deleted.
        bdComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                DBInfo info = (DBInfo) bdComboBox.getSelectedItem();
                if (info == null) return;
                userLogin.setText(info.getDbServerLogin());
                userPswd.setText(info.getDbServerPassword());
                boolean isAutorized = DBInfoManager.getManager().isAutorized(info);
                userLogin.setEditable(!isAutorized);
                userPswd.setEditable(!isAutorized);
                saveCheckBox.setEnabled(!isAutorized);
                updateCheckBox.setEnabled(!isAutorized);
                quitButton.setVisible(isAutorized);
                deleteButton.setEnabled(info.isLocalItem() && bdComboBox.getSelectedIndex() > 0);
                saveCheckBox.setSelected(info.isSafe());
                updateCheckBox.setSelected(DBInfoManager.getManager().isUpdate(info));
            }
        });
        bdComboBox.setRenderer(new BGDBComboBoxRenderer());
    }

    /**
     * Reuses the default label and adds an icon to entries the manager reports as authorized. The
     * index >= 0 test limits the icon to rows of the open popup, since the closed combo box
     * renders its selection with index -1.
     */
    public static class BGDBComboBoxRenderer extends DefaultListCellRenderer {
        private ImageIcon iconLogin = ClientUtils.getIcon("eath");

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            boolean isConnect = DBInfoManager.getManager().isAutorized((DBInfo) value);
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setIcon(isConnect && index >= 0 ? iconLogin : null);
            return label;
        }
    }


    /**
     * Selects the first item whose key equals key, skipping items with a null key. dbInfol is
     * assigned every scanned item. After a match it holds that item; after a miss it holds the
     * last item; with an empty list it is left unchanged.
     */
    public void setSelectedDB(String key) {
        for (int index = 0; index < bdComboBox.getItemCount(); index++) {
            this.dbInfol = (DBInfo) bdComboBox.getItemAt(index);
            String dbServerKey = dbInfol.getDbServerKey();
            if (dbServerKey != null) {
                if (dbServerKey.equals(key)) {
                    bdComboBox.setSelectedIndex(index);
                    break;
                }
            }
        }
    }

    /**
     * On OK, the current selection is captured into dbInfol first, because performConnect2 and
     * performEdit both work on it. A successful connect only hides the dialog, while Cancel in
     * connect mode also disposes it. An edit keeps the dialog open and returns to the connect
     * card. Cancel in editor mode just goes back to the connect card without saving.
     */
    private void bGControlPanel_05_actionPerformed(ActionEvent e) {

        String actionCommand = e.getActionCommand();
        if (BGButtonPanelOkCancel.OK.equals(actionCommand)) {
            dbInfol = (DBInfo) bdComboBox.getSelectedItem();
            if (mode.equals(MODE_CONNECT)) {
                if (performConnect2()) {
                    result = "ok";
                    setVisible(false);
                }
            } else {
                performEdit(dbInfol);
            }
        } else if (BGButtonPanelOkCancel.CANCEL.equals(actionCommand)) {
            if (MODE_EDITOR.equals(mode)) {
                mode = MODE_CONNECT;
                ((CardLayout) jPanelCard.getLayout()).show(jPanelCard, mode);
            } else {
                result = "cancel";
                setVisible(false);
                dispose();
            }
        }

    }

    /**
     * Saving happens only for local entries; for other entries the method simply reselects the
     * entry and leaves the editor. Title and URL must be non-blank after trimming, while the proxy
     * host and port may be empty. The "NEW" placeholder is never changed. A fresh entry with a
     * random 10-character alphanumeric key is added instead, so the placeholder stays available
     * for the next creation. An existing entry is changed in place. Both paths call the manager's
     * flash and rebuild the list, which replaces the combo items before the entry is reselected.
     */
    private void performEdit(DBInfo dbInfo) {
        if (dbInfo.isLocalItem()) {
            String title = dbNameField.getText().trim();
            String url = dbURLField.getText().trim();
            String proxy = proxyHostField.getText().trim();
            String port = proxyPortField.getText().trim();
            if (Utils.isBlankString(title) || Utils.isBlankString(url)) {
                JOptionPane.showMessageDialog(this, "Вы должны заполнить имя и URL ", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (dbInfo.getDbServerKey().equals("NEW")) {
                DBInfo newDBInfo = new DBInfo();
                newDBInfo.setLocalItem(true);
                String key = Utils.randomAlphanumeric(10);
                newDBInfo.setDbServerKey(key);
                newDBInfo.setDbServerTitle(title);
                newDBInfo.setDbServerURL(url);
                newDBInfo.setDbServerProxyHost(proxy);
                newDBInfo.setDbServerProxyPort(port);
                DBInfoManager.getManager().addServer(newDBInfo);
                DBInfoManager.getManager().flash();
                loadServers();
                dbInfo = newDBInfo;
            } else {
                dbInfo.setDbServerTitle(title);
                dbInfo.setDbServerURL(url);
                dbInfo.setDbServerProxyHost(proxy);
                dbInfo.setDbServerProxyPort(port);
                DBInfoManager.getManager().flash();
                loadServers();
            }

        }
        // The entry is looked up again through the manager by its key, and that key drives the
        // reselection in the rebuilt list.
        dbInfo = DBInfoManager.getManager().getInfo(dbInfo.getDbServerKey());
        setSelectedDB(dbInfo.getDbServerKey());
        mode = MODE_CONNECT;
        ((CardLayout) jPanelCard.getLayout()).show(jPanelCard, mode);
    }

    /**
     * Validates the fields and writes them into dbInfol; it returns false to keep the dialog open.
     * The login must contain a non-space character but is stored untrimmed. The password length is
     * checked before trimming, so "abcd  " (6 chars) passes and is stored as "abcd". The update
     * checkbox is not stored here; callers read it through isUpdate.
     */
    private boolean performConnect2() {
        String login = userLogin.getText();
        if (login == null || login.trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Не введен ЛОГИН", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        char[] pswd = userPswd.getPassword();
        if (pswd == null || pswd.length < 5) {
            JOptionPane.showMessageDialog(this, "Пароль должен содержать от 5 до 15 символов", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        String passwd = new String(pswd).trim();
        // This reaches false without showing a message, so the dialog just stays open.
        if (dbInfol == null) {
            return false;
        }
        dbInfol.setDbServerLogin(login);
        dbInfol.setDbServerPassword(passwd);
        // The save checkbox value becomes the entry's safe flag.
        dbInfol.setSafe(saveCheckBox.isSelected());
        return true;
    }

    private void this_windowOpened(WindowEvent e) {
        this.userLogin.requestFocusInWindow();
    }


    /**
     * Row 0 holds the connection combo with the edit and delete buttons. The login field spans
     * columns 1 and 2, with the quit button in column 3. The empty panel in row 5 has weight 1 in
     * both directions and takes the leftover space, so the rows stay packed at the top.
     */
    private JPanel getConnectPanel() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        JLabel jLabelDbName = new JLabel("Имя БД:");
        JLabel jLabelLogin = new JLabel("Логин:");
        JLabel jLabelPassword = new JLabel("Пароль:");
        editButton.setText("...");
        editButton.setToolTipText("редактировать");
        deleteButton.setText("X");
        deleteButton.setToolTipText("удалить");
        quitButton.setText("Выйти");
        // Starts hidden; the combo item listener shows it only for an authorized entry.
        quitButton.setVisible(false);


        jPanel.add(jLabelDbName, new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(bdComboBox, new GridBagConstraints(1, 0, 1, 1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(editButton, new GridBagConstraints(2, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(deleteButton, new GridBagConstraints(3, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(jLabelLogin, new GridBagConstraints(0, 1, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(userLogin, new GridBagConstraints(1, 1, 2, 1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(quitButton, new GridBagConstraints(3, 1, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(jLabelPassword, new GridBagConstraints(0, 2, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        jPanel.add(userPswd, new GridBagConstraints(1, 2, 2, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        saveCheckBox.setText("запомнить логин и пароль для этого сервера");
        jPanel.add(saveCheckBox, new GridBagConstraints(1, 3, 3, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        updateCheckBox.setText("загружать обновления с этого сервера");
        jPanel.add(updateCheckBox, new GridBagConstraints(1, 4, 3, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(new JPanel(), new GridBagConstraints(0, 5, 4, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));

        return jPanel;
    }

    /**
     * Lays out the fields that the edit button fills. The proxy host and port share row 2,
     * separated by a ":" label. The port field keeps a fixed width of 7 columns while the host
     * field stretches.
     */
    private JPanel getEditorPanel() {
        JPanel jPanel = new JPanel();
        JLabel jLabelDbName = new JLabel();
        JLabel jLabelDbURL = new JLabel();
        JLabel jLabelProxy = new JLabel();
        JLabel jLabelProxyPort = new JLabel();

        jPanel.setLayout(new GridBagLayout());
        jLabelDbName.setText("Имя ДБ:");
        dbNameField.setToolTipText("Введите название для базы данных");
        jPanel.add(jLabelDbName, new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(dbNameField, new GridBagConstraints(1, 0, 3, 1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        jLabelDbURL.setText("URL ДБ:");
        dbURLField.setToolTipText("Введите URL базы данных");
        jPanel.add(jLabelDbURL, new GridBagConstraints(0, 1, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(dbURLField, new GridBagConstraints(1, 1, 3, 1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

        jLabelProxy.setText("Proxy:");
        proxyHostField.setToolTipText("Введите URL proxy сервера для доступа к базе данных");
        jLabelProxyPort.setText(":");
        proxyPortField.setToolTipText("Введите порт proxy сервера для доступа к базе данных");
        proxyPortField.setColumns(7);
        jPanel.add(jLabelProxy, new GridBagConstraints(0, 2, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(proxyHostField, new GridBagConstraints(1, 2, 1, 1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(jLabelProxyPort, new GridBagConstraints(2, 2, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        jPanel.add(proxyPortField, new GridBagConstraints(3, 2, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        // The filler panel takes the leftover space so the editor rows stay at the top of the
        // card.
        jPanel.add(new JPanel(), new GridBagConstraints(0, 5, 4, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        return jPanel;
    }
}
