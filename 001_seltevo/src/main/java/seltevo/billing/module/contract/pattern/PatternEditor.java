/*
 * Provides a two-pane editor for contract patterns: the left list holds the patterns returned by
 * the server's ShowPattern action, and the right card panel switches between a hint card ("info")
 * and an edit card ("editor"). Creating or double-clicking a pattern sets pid and calls
 * getPatternData, which fills the header fields and passes the pattern element to every tab. OK
 * builds one UpdateContractPattern request from the header fields plus each tab's setRequestData,
 * then reloads the list. pid is shared state that every request uses. Every tab in jTabbedPane is
 * cast to PatternBaseTabPanel, so any added tab must extend it.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatComboBox;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class PatternEditor  extends BGTabPanel {
    /**
     * Holds the literal "new" for an unsaved pattern; otherwise it holds the id attribute of the
     * chosen list item. getPatternData branches on it, and it is sent unchanged as the pid
     * attribute.
     */
    protected String pid = "new";
    /**
     * Each button group keeps its pair mutually exclusive, and the save path reads
     * getSelection().getActionCommand(). Because of the initial setSelected calls in jbInit, each
     * group always has a selection.
     */
    private ButtonGroup payModeButtonGroup = new ButtonGroup();
    private ButtonGroup faceButtonGroup = new ButtonGroup();
    private JToggleButton debetMode = new JToggleButton();
    private JToggleButton creditMode = new JToggleButton();
    private JToggleButton faceFiz = new JToggleButton();
    private JToggleButton faceUr = new JToggleButton();
    private JTabbedPane jTabbedPane = new JTabbedPane();
    private BGTextField patternTitle = new BGTextField();
    private BGTextField namePatternTf = new BGTextField();
    private CardLayout rightPanelLayout = new CardLayout();
    private FloatComboBox limit = new FloatComboBox();
    private JList patternList = new JList();
    private JPanel rightPanel = new JPanel();
    /**
     * Lifetime in days, where 0 means unlimited; the constructor limits it to 0..10000.
     */
    private IntTextField dtl_TF = new IntTextField();
    private BGComboBox statusCb = new BGComboBox();

    public PatternEditor(JFrame frame) {
        super("patternEditor", "Редактор шаблонов договоров");
        parentFrame = frame;
        module = "contract";
        try {
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        dtl_TF.setMinValue(0L);
        dtl_TF.setMaxValue(10000L);

        ((JTextField) limit.getEditor().getEditorComponent()).setHorizontalAlignment(SwingConstants.CENTER);
        // Reads a semicolon-separated list of limit presets from the setup key, or uses the
        // default list; each token is added as a choice without being parsed. Because the combo
        // box is editable, other limits can still be typed.
        String values = setup.get("dbinfo.pattern.limit.values", "-1000;-500;-300;-150;-100;-50;-10;0;5;30;100;15;50;100");
        if(values != null) {
            StringTokenizer st = new StringTokenizer(values, ";");
            while (st.hasMoreTokens()) {
                limit.addItem(st.nextToken());
            }
        }
        // Ctrl+I shows the id of the selected pattern
        patternList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I) {
                    ListItem li = (ListItem) patternList.getSelectedValue();
                    if(li != null) {
                        JOptionPane.showMessageDialog(PatternEditor.this, "Код = " + (String) li.getAttribute("id"), "Код шаблона договора", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });
        // Runs after jbInit because it loops over the tabs created there; pid is still "new" at
        // this point.
        setData();
    }

    private void jbInit() throws Exception {
        BGTitleBorder border;
        JScrollPane listScrollPane;
        JPanel infoPanel;
        JPanel patternSelectedPanel;
        JSplitPane jSplitPane;
        JPanel moduleLeftPanel;
        JPanel patternTitlePanel;
        JPanel limitPanel;
        JPanel statusPanel;
        JPanel paymodePanel;
        JPanel facePanel;
        JLabel infLabel;
        JPanel lifetimePanel;
        JPanel patternPanel;

        moduleLeftPanel = new JPanel(new GridBagLayout());
        border = new BGTitleBorder(" Шаблоны ");
        moduleLeftPanel.setBorder(border);

        JPanel topPanel = new JPanel(new GridBagLayout());
        patternTitlePanel = new JPanel(new GridBagLayout());
        patternTitlePanel.setBorder(new BGTitleBorder(" Название шаблона "));

        limitPanel = new JPanel(new GridBagLayout());
        limitPanel.setBorder(new BGTitleBorder(" Лимит "));

        statusPanel = new JPanel(new GridBagLayout());
        statusPanel.setBorder(new BGTitleBorder(" Статус "));

        paymodePanel = new JPanel(new GridBagLayout());
        paymodePanel.setBorder(new BGTitleBorder(" Режим "));

        facePanel = new JPanel(new GridBagLayout());
        facePanel.setBorder(new BGTitleBorder(" Лицо "));

        lifetimePanel = new JPanel(new GridBagLayout());
        lifetimePanel.setBorder(new BGTitleBorder("  Время жизни ( дни, 0 - неограничено ) "));

        limit.setEditable(true);
        BGButtonPanelRestoreOkCancelHelp buttonsOkCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
        // A single listener serves all four buttons; okCancel_actionPerformed dispatches on the
        // action command ("reset", "ok", "cancel", "help").
        buttonsOkCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okCancel_actionPerformed(e);
            }
        });

        debetMode.setToolTipText("Дебет");
        debetMode.setActionCommand("debet");
        debetMode.setText("Д");

        creditMode.setToolTipText("Кредит");
        creditMode.setActionCommand("credit");
        creditMode.setFocusPainted(true);
        // Starts the group with a selection so that getSelection() is not null when saving.
        creditMode.setSelected(true);
        creditMode.setText("К");
        patternList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click opens the clicked pattern through the same path as editItem,
                // including the "select a pattern" message if nothing is selected.
                if(e.getClickCount() == 2) {
                    editItem();
                }
            }
        });
        patternTitle.setMinimumSize(new Dimension(165, 24));
        patternTitle.setPreferredSize(new Dimension(165, 24));
        patternTitle.setColumns(15);
        
        faceUr.setToolTipText("Юридическое");
        // These action commands ("1" for Ю, "0" for Ф) are sent as the face attribute, and they
        // match the "0" test in getPatternData.
        faceUr.setActionCommand("1");
        faceUr.setText("Ю");

        faceFiz.setToolTipText("Физическое");
        faceFiz.setActionCommand("0");

        faceFiz.setSelected(true);
        faceFiz.setText("Ф");

        dtl_TF.setMinimumSize(new Dimension(4, 24));
        dtl_TF.setPreferredSize(new Dimension(224, 24));
        dtl_TF.setText("");
        dtl_TF.setColumns(20);

        // Ids skip 1, so combo indices 0..3 hold ids 0, 2, 3, 4. getPatternData relies on this
        // order when it maps a status to an index.
        statusCb.addItem(new ComboBoxItem(0, "Подключен"));
        statusCb.addItem(new ComboBoxItem(2, "Отключен"));
        statusCb.addItem(new ComboBoxItem(3, "Закрыт"));
        statusCb.addItem(new ComboBoxItem(4, "Приостановлен"));

        patternTitlePanel.add(patternTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        limitPanel.add(limit, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        statusPanel.add(statusCb, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        paymodePanel.add(debetMode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        paymodePanel.add(creditMode, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        facePanel.add(faceUr, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        facePanel.add(faceFiz, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        lifetimePanel.add(dtl_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        payModeButtonGroup.add(debetMode);
        payModeButtonGroup.add(creditMode);
        faceButtonGroup.add(faceUr);
        faceButtonGroup.add(faceFiz);


        patternPanel = new JPanel(new GridBagLayout());
        patternPanel.setBorder(new BGTitleBorder(" Шаблон имени "));
        patternPanel.add(namePatternTf, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


        // Row 0 holds the title across columns 0–3 and the name pattern in column 4. Row 1 holds
        // limit, status, face, mode and lifetime in columns 0–4. Only the title, limit and
        // lifetime cells take extra width.
        topPanel.add(patternTitlePanel, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(patternPanel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        topPanel.add(limitPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(statusPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(facePanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(paymodePanel, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(lifetimePanel, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //
        //Создаем панель вкладок
        //
        Document moduleDoc = ClientUtils.getModuleDoc(getClass());

        //Панель модулей
        PatternBaseTabPanel patternModuleTabPanel = new PatternModuleTabPanel(moduleDoc, parentFrame);
        // The order of tabs is their index; newItem and editItem always reopen at index 0, this
        // modules tab.
        jTabbedPane.add(patternModuleTabPanel, "Модули");

        //Панель групп
        PatternBaseTabPanel patternGroupTabPanel = new PatternGroupTabPanel(moduleDoc);
        jTabbedPane.add(patternGroupTabPanel, "Группы");

        //Панель шаблонов коментариев
        PatternBaseTabPanel patternCommentPatternsTabPanel = new PatternCommentPatternsTabPanel(moduleDoc);
        jTabbedPane.add(patternCommentPatternsTabPanel, "Шаблоны комментариев");

        //Панель параметров
        PatternBaseTabPanel patternParameterTabPanel = new PatternParameterTabPanel(moduleDoc);
        jTabbedPane.add(patternParameterTabPanel, "Параметры");

        //Панель тарифов
        PatternBaseTabPanel patternTariffTabPanel = new PatternTariffTabPanel(moduleDoc);
        jTabbedPane.add(patternTariffTabPanel, "Группы тарифов и тарифы");

        //Панель скрипта
        PatternBaseTabPanel patternScriptTabPanel = new PatternScriptTabPanel(moduleDoc);
        jTabbedPane.add(patternScriptTabPanel, "Скрипт поведения");

        //Панель объектов
        PatternBaseTabPanel patternObjectsTabPanel = new PatternObjectsTabPanel(moduleDoc);
        jTabbedPane.add(patternObjectsTabPanel, "Объекты");

        infLabel = new JLabel("Выберите шаблон для редактирования", SwingConstants.CENTER);
        infoPanel = new JPanel(new GridBagLayout());
        infoPanel.add(infLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 30), 0, 0));

        patternSelectedPanel = new JPanel(new GridBagLayout());
        patternSelectedPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        patternSelectedPanel.add(jTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        patternSelectedPanel.add(buttonsOkCancelPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        listScrollPane = new JScrollPane(patternList);
        moduleLeftPanel.add(listScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // The card names "info" and "editor" are the keys that every rightPanelLayout.show call
        // uses.
        rightPanel.setLayout(rightPanelLayout);
        rightPanel.add(infoPanel, "info");
        rightPanel.add(patternSelectedPanel, "editor");

        jSplitPane = new JSplitPane();
        jSplitPane.setDividerSize(5);
        // The list pane starts 200 pixels wide.
        jSplitPane.setDividerLocation(200);
        jSplitPane.add(moduleLeftPanel, "left");
        jSplitPane.add(rightPanel, "right");

        setLayout(new GridBagLayout());
        add(jSplitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Sends ShowPattern with the current pid. If checkStatus accepts the reply, it rebuilds the
     * list from the "patterns" node and hands the whole reply to every tab so each can load its
     * own data. If the reply is rejected, the list and tabs keep their old contents.
     */
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ShowPattern");
        request.setAttribute("pid", pid);

        Document doc = getDocument(request);
        if(ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildList(patternList, XMLUtils.getNode(doc, "patterns"));
            
            PatternBaseTabPanel patternBaseTabPanel;
            for(int i = 0; i < jTabbedPane.getComponentCount(); i++) {
                patternBaseTabPanel = (PatternBaseTabPanel) jTabbedPane.getComponent(i);
                patternBaseTabPanel.setData(doc);
            }
        }
    }

    /**
     * Fills the editor for the current pid. For "new" it sets defaults locally and calls resetData
     * on every tab, with no server call. Otherwise it requests GetPatternInfo and applies the
     * returned pattern element. If checkStatus rejects that reply, the fields keep their previous
     * values.
     */
    protected void getPatternData() {
        PatternBaseTabPanel patternBaseTabPanel;
        if("new".equals(pid)) {
            patternTitle.setText("Новый шаблон договора");
            namePatternTf.setText("");
            dtl_TF.setText("");
            statusCb.setSelectedIndex(0);
            debetMode.setSelected(true);
            faceFiz.setSelected(true);
            // A new pattern starts with debit mode, an individual face, the first status, limit 0
            // and an empty lifetime.
            limit.setText("0");

            for(int i = 0; i < jTabbedPane.getComponentCount(); i++) {
                patternBaseTabPanel = (PatternBaseTabPanel) jTabbedPane.getComponent(i);
                patternBaseTabPanel.resetData();
            }

        } else {
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetPatternInfo");
            request.setAttribute("pid", pid);

            Document doc = getDocument(request);
            if(!ClientUtils.checkStatus(this, doc))
                return;

            Element pattern = XMLUtils.getElement(doc, "pattern");
            patternTitle.setText(XMLUtils.getAttributeValue(pattern, "title", ""));
            // Unlike the neighbouring fields, this one is read with plain getAttribute and has no
            // explicit default.
            namePatternTf.setText(pattern.getAttribute("name_pattern"));
            limit.setText(XMLUtils.getAttributeValue(pattern, "limit", "0"));
            dtl_TF.setText(XMLUtils.getAttributeValue(pattern, "dtl", "0"));

            // A missing mode counts as "0", which selects credit; any other value selects debit.
            if("0".equals(XMLUtils.getAttributeValue(pattern, "mode", "0"))) {
                creditMode.setSelected(true);
            } else {
                debetMode.setSelected(true);
            }
            // A face of "0" or a missing face selects Ф; any other value selects Ю.
            if("0".equals(XMLUtils.getAttributeValue(pattern, "face", "0"))) {
                faceFiz.setSelected(true);
            } else {
                faceUr.setSelected(true);
            }

            // Maps the status to a combo index. 0 becomes index 0; any other value n becomes index
            // n-1. For example, 3 gives index 2 ("Закрыт"), 4 gives index 3, and 1 gives index 0.
            int status = Utils.parseInt(XMLUtils.getAttributeValue(pattern, "status", "0"));
            if(status == 0) {
                statusCb.setSelectedIndex(0);
            } else
                statusCb.setSelectedIndex(status - 1);

            // Each tab takes its own part of the same pattern element.
            for(int i = 0; i < jTabbedPane.getComponentCount(); i++) {
                patternBaseTabPanel = (PatternBaseTabPanel) jTabbedPane.getComponent(i);
                patternBaseTabPanel.setPatternData(pattern);
            }
        }
    }

    /**
     * Switches to the editor with defaults; nothing is stored on the server until OK.
     */
    public void newItem() {
        pid = "new";
        getPatternData();
        rightPanelLayout.show(rightPanel, "editor");
        jTabbedPane.setSelectedIndex(0);
    }

    public void editItem() {
        ListItem item = (ListItem) patternList.getSelectedValue();
        if(item == null) {
            JOptionPane.showMessageDialog(this, "Выберите шаблон", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The id attribute of the list item becomes the pid for later loads and saves.
        pid = (String) item.getAttribute("id");
        getPatternData();
        rightPanelLayout.show(rightPanel, "editor");
        jTabbedPane.setSelectedIndex(0);
    }

    public void deleteItem() {
        ListItem item = (ListItem) patternList.getSelectedValue();
        if(item == null) {
            JOptionPane.showMessageDialog(this, "Выберите шаблон", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Stops if the user declines the confirmation that shows the item's text.
        if(!ClientUtils.confirmDelete(this, item.getText()))
            return;

        // Hides the editor before the delete request is sent.
        rightPanelLayout.show(rightPanel, "info");

        Request request = new Request();
        request.setModule(module);
        request.setAction("DeleteContractPattern");
        // Deletes the item selected in the list, using its id attribute; the editor's pid field is
        // not changed.
        request.setAttribute("pid", item.getAttribute("id"));

        Document doc = getDocument(request);
        if(ClientUtils.checkStatus(this, doc)) {
            rightPanelLayout.show(rightPanel, "info");
            setData();
        }
        // The list is reloaded after the request, whether or not checkStatus accepted it.
        setData();
    }

    /**
     * Handles the button panel. "reset" reloads the pattern, discarding edits. "ok" saves.
     * "cancel" returns to the hint card with no server call. "help" opens help for this class.
     */
    private void okCancel_actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if("reset".equals(command)) {
            getPatternData();
        } else if("ok".equals(command)) {
            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdateContractPattern");
            request.setAttribute("pid", pid);

            // The limit is sent as trimmed text from the editable combo; it is not validated here.
            request.setAttribute("limit", limit.getText().trim());
            request.setAttribute("mode", payModeButtonGroup.getSelection().getActionCommand());
            request.setAttribute("face", faceButtonGroup.getSelection().getActionCommand());
            request.setAttribute("title", patternTitle.getText().trim());
            // The lifetime and the name pattern are sent untrimmed, unlike the limit and the
            // title.
            request.setAttribute("dtl", dtl_TF.getText());
            request.setAttribute("name_pattern", namePatternTf.getText());
            // Sends the id of the selected status item, one of 0, 2, 3 or 4.
            request.setAttribute("status", ClientUtils.getIDFromComboBox(statusCb));

            PatternBaseTabPanel patternBaseTabPanel;
            // Each tab appends its own attributes to the same request before it is sent.
            for(int i = 0; i < jTabbedPane.getComponentCount(); i++) {
                patternBaseTabPanel = (PatternBaseTabPanel) jTabbedPane.getComponent(i);
                patternBaseTabPanel.setRequestData(request);
            }

            Document doc = getDocument(request);
            // On success the editor closes and the list reloads. On failure the editor stays open
            // with the entered values.
            if(ClientUtils.checkStatus(this, doc)) {
                rightPanelLayout.show(rightPanel, "info");
                setData();
            }
            return;
        } else if("cancel".equals(command)) {
            // Edits are only hidden, not reset; the next newItem or editItem call reloads the
            // fields.
            rightPanelLayout.show(rightPanel, "info");
        } else if("help".equals(command)) {
            openHelp(getClass().getName());
        }
    }
}
