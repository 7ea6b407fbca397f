/*
 * Edits the list of configurations kept for the service module. A table of configs and a text
 * editor share one card panel, and the buttons switch between them. setData asks the server for
 * ModuleInfo, and setDocument fills the table and marks the active config. Open or a double-click
 * loads one config's title and lines into the editor, Create clears the editor, and Save sends the
 * title and text back before reloading the list. Delete and Set act on the selected table row, and
 * config_id is shared by these handlers as the id the next request uses.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель конфигурации модуля service.
 */
public class ServiceConfigModule extends ServiceConfigTabbedPanel {

    private String module = "service";
    /**
     * Id of the config being worked on. It is null after Create, so the save that follows carries
     * no id of an earlier config. Open, Delete and Set overwrite it from the selected row. Those
     * buttons are disabled while the editor is shown, so during editing it stays the opened
     * config's id until Save or Cancel.
     */
    private String config_id = null;
    /**
     * Switches tablePanel between the "table" card (config list) and the "editor" card (title,
     * text and search). CardLayout shows the first card added, "table", at start.
     */
    private CardLayout tableCardLayout = new CardLayout();
    /**
     * The six buttons form two groups: create, open, delete and set work in table mode, and save
     * and cancel work in editor mode. Every handler that switches cards enables one group and
     * disables the other.
     */
    private BGButton saveConfigButton = new BGButton();
    private BGButton newConfigButton = new BGButton();
    private BGButton openConfigButton = new BGButton();
    private BGButton setConfigButton = new BGButton();
    private BGButton deleteConfigButton = new BGButton();
    private BGButton cancelConfigButton = new BGButton();
    private BGTable configTable = new BGTable();
    private ConfigEditorPane configData = new ConfigEditorPane();
    private JPanel mainPanel = new JPanel();
    private JPanel tablePanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JPanel infoPanel = new JPanel();
    private JPanel notePanel = new JPanel();
    private JLabel jLabel1 = new JLabel();
    private JTextField configTitle = new JTextField();

    /// конструктор
    public ServiceConfigModule() {
        // A layout error is only printed, so the panel is still created, with the rest of jbInit
        // skipped from the failing step on.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when jbInit threw, so the table always gets its header.
        configTable.setHeader(rb_name, "module_config");
    }

    /// заполнение панелей
    private void jbInit() throws Exception {
        // mainPanel stacks tablePanel (the two cards) over a row of buttons and takes all spare
        // space. The table card holds the scrolled config table, and the editor card holds the
        // title row, the text area and a search box.
        setLayout(new GridBagLayout());

        configData.setText("");
        mainPanel.setLayout(new GridBagLayout());
        tablePanel.setLayout(tableCardLayout);
        buttonPanel.setLayout(new GridBagLayout());
        infoPanel.setLayout(new GridBagLayout());
        notePanel.setLayout(new GridBagLayout());

        openConfigButton.setMargin(new Insets(2, 4, 2, 4));
        openConfigButton.setText("Открыть");
        openConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openConfigButton_actionPerformed(e);
            }
        });
        setConfigButton.setMargin(new Insets(2, 4, 2, 4));
        setConfigButton.setText("Установить");
        setConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setConfigButton_actionPerformed(e);
            }
        });
        deleteConfigButton.setMargin(new Insets(2, 4, 2, 4));
        deleteConfigButton.setText("Удалить");
        deleteConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteConfigButton_actionPerformed(e);
            }
        });
        // Cancel and Save start disabled because the panel opens in table mode with nothing being
        // edited.
        cancelConfigButton.setEnabled(false);
        cancelConfigButton.setMargin(new Insets(2, 4, 2, 4));
        cancelConfigButton.setText("Отменить");
        cancelConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelConfigButton_actionPerformed(e);
            }
        });
        mainPanel.setBorder(new BGTitleBorder(" Конфигурация "));
        saveConfigButton.setEnabled(false);
        saveConfigButton.setMargin(new Insets(2, 4, 2, 4));
        saveConfigButton.setText("Сохранить");
        saveConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveConfigButton_actionPerformed(e);
            }
        });
        newConfigButton.setMargin(new Insets(2, 4, 2, 4));
        newConfigButton.setText("Создать");
        newConfigButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newConfigButton_actionPerformed(e);
            }
        });
        jLabel1.setText("Наименование: ");
        configTitle.setMinimumSize(new Dimension(4, 24));
        configTitle.setPreferredSize(new Dimension(67, 24));
        configTitle.setText("");
        add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        mainPanel.add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // These card names must match the strings passed to tableCardLayout.show in the handlers.
        // Because "table" is added first, the list is what the user sees first.
        tablePanel.add(infoPanel, "table");
        tablePanel.add(notePanel, "editor");
        infoPanel.add(new JScrollPane(configTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // Rows of the editor card: row 0 is the label and title field, and row 1 is this text
        // area, spanning both columns and taking all spare height. Row 2 is the search panel added
        // at the end of jbInit.
        notePanel.add(new JScrollPane(configData), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        notePanel.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        notePanel.add(configTitle, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // Grid columns 0 to 5 hold create, open, delete, save, cancel and set. The larger left
        // insets on save and set separate the groups visually.
        buttonPanel.add(newConfigButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));
        buttonPanel.add(openConfigButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
        buttonPanel.add(deleteConfigButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 10), 0, 0));
        buttonPanel.add(saveConfigButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));
        buttonPanel.add(cancelConfigButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 10), 0, 0));
        buttonPanel.add(setConfigButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
        // Clicks on the table go to table_mouseClicked in the base panel, which opens the row in
        // the editor on a left double-click.
        configTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table_mouseClicked(e);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Поиск по подстроке "));
        final JTextField findText = new JTextField();
        // Find always searches from position 0 of the editor text.
        BGButton find = new BGButton("Найти", "find", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                find(findText.getText(), 0);
            }
        });
        // Shared by Find next and by Enter in the search field. It starts at the end of the
        // current selection, so each press steps past the match just selected.
        final ActionListener findListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                find(findText.getText(), configData.getSelectionEnd());
            }
        };
        BGButton findNext = new BGButton("Найти далее", "findNext", findListener);
        findText.addActionListener(findListener);
        panel.add(findText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(find, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(findNext, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        notePanel.add(panel, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 4, 3), 0, 0));
    }

    /**
     * Функция поиска по подстроке в тексте редактора конфигурации.
     *
     * @param text - искомая строка
     * @param start - позиция текущего курсора в тексте
     */
    private void find(String text, int start) {
        // Both the text and the pattern are lowercased, so the search ignores case. Positions
        // found in the lowered copy are then used to select in the editor.
        String data = configData.getText().toLowerCase();
        text = text.toLowerCase();
        // A search that starts exactly at the end of the text starts over at 0. Example: text
        // "abcabc", pattern "bc": Find selects 1 to 3, and Find next starts at 3 and selects 4 to
        // 6. The next press starts at 6, which equals the length, and selects 1 to 3 again.
        if (start == data.length()) {
            start = 0;
        }
        // An empty pattern matches at start itself and gives an empty selection there.
        int index = data.indexOf(text, start);
        if (index != -1) {
            configData.select(index, index + text.length());
            configData.getCaret().setSelectionVisible(true);
        } else {
            // When nothing matches after start, the search wraps once to the beginning. If the
            // pattern is absent there too, the current selection is left unchanged.
            if (start > 0) {
                index = data.indexOf(text, 0);
                if (index != -1) {
                    configData.select(index, index + text.length());
                    configData.getCaret().setSelectionVisible(true);
                }
            }
        }
    }
    /** загрузка данных */

    @Override
    public void setData() {
        // Requests ModuleInfo for module mid and hands the reply to setDocument. Save and Set call
        // this to refresh the list after a change.
        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setAction("ModuleInfo");
        setDocument(getDocument(request));
    }

    /**
     * загрузка данных с помощью заданного документа
     *
     * @param doc
     */
    @Override
    public void setDocument(Document doc) {
        // Only a reply that passes checkStatus touches the table; otherwise the rows and the mark
        // stay as they were.
        if (ClientUtils.checkStatus(this, doc)) {
            configTable.updateData(XMLUtils.getNode(doc, "table"));
            newConfigButton.setEnabled(true);
            Node configNode = XMLUtils.getNode(doc, "config");
            // The config element's config_id attribute names the active config. parseInt falls
            // back to 0, and the value is passed to setRadioValue for column 1 to mark the
            // matching row.
            String config = XMLUtils.getAttributeValue(configNode, "config_id", null);
            configTable.setRadioValue(1, Utils.parseInt(config, 0));
        }
    }

    /**
     * Двойной щелчок левой кнопкой мыши открывает конфиг на редактирование.
     *
     * @param e
     */
    void tableConfig_mouseClicked(MouseEvent e) {
        if ((e.getModifiers() & e.BUTTON1_MASK) == 0) {
            return;
        }
        if (e.getClickCount() != 2) {
            return;
        }
        editItem();
    }

    /**
     * Функция выполняет действие при нажатии на кнопку создания нового конфигурационного файла.
     *
     * @param e - событие при нажатии на кнопку
     */
    void newConfigButton_actionPerformed(ActionEvent e) {
        // Enters editor mode with an empty title and text, the same button state editItem sets
        // after a successful load.
        newConfigButton.setEnabled(false);
        openConfigButton.setEnabled(false);
        deleteConfigButton.setEnabled(false);
        saveConfigButton.setEnabled(true);
        cancelConfigButton.setEnabled(true);
        setConfigButton.setEnabled(false);
        config_id = null;
        configTitle.setText("");
        configData.setText("");
        tableCardLayout.show(tablePanel, "editor");
    }

    /// редактировать строку таблицы
    @Override
    public void editItem() {
        // получим id как есть
        config_id = ClientUtils.getRowID(this, configTable, "Выберите конфиг");
        // Null means no row id was obtained, so no request is sent and the view stays in table
        // mode.
        if (config_id == null) {
            return;
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("GetModuleConfig");
        request.setModuleID(mid);
        request.setAttribute("config_id", config_id);

        // In the reply, the config element carries the title attribute and one child node per line
        // of text.
        Document doc = getDocument(request);
        StringBuilder text = new StringBuilder();
        if (ClientUtils.checkStatus(parentFrame, doc)) {
            Node config = XMLUtils.getNode(doc, "config");
            // A config without a title attribute shows "-", which passes the non-blank check on
            // save.
            configTitle.setText(XMLUtils.getAttributeValue(config, "title", "-"));
            configData.setText("");
            // Each child that has content adds its first child's value plus a newline, and
            // children without content, such as whitespace text nodes, are skipped. Example: two
            // child elements holding a=1 and b=2 produce "a=1\nb=2\n".
            if (config.hasChildNodes()) {
                NodeList rows = config.getChildNodes();
                for (int i = 0; i < rows.getLength(); ++i) {
                    Node row = rows.item(i);
                    if (row.hasChildNodes()) {
                        text.append(row.getFirstChild().getNodeValue());
                        text.append("\n");
                    }
                }
            }
            newConfigButton.setEnabled(false);
            openConfigButton.setEnabled(false);
            deleteConfigButton.setEnabled(false);
            saveConfigButton.setEnabled(true);
            cancelConfigButton.setEnabled(true);
            setConfigButton.setEnabled(false);
            tableCardLayout.show(tablePanel, "editor");
        }
        // Runs whatever the status. After a failed request the text built is empty, so the editor
        // is cleared while the table card stays visible.
        configData.setText(text.toString());
    }

    /**
     * Функция выполняет действие при нажатии на кнопку открытия выбранного конфигурационного файла.
     *
     * @param e - событие при нажатии на кнопку
     */
    void openConfigButton_actionPerformed(ActionEvent e) {
        editItem();
    }

    /**
     * Функция выполняет действие при нажатии на кнопку удаления выбранного конфигурационного файла.
     *
     * @param e - событие при нажатии на кнопку
     */
    void deleteConfigButton_actionPerformed(ActionEvent e) {
        config_id = ClientUtils.getRowID(this, configTable, "Выберите конфиг");
        if (config_id == null) {
            return;
        }
        // Nothing is sent unless the user answers Yes.
        if (JOptionPane.showConfirmDialog(parentFrame, "Удалить конфиг?",
                "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteModuleConfig");
            request.setModuleID(mid);
            request.setAttribute("config_id", config_id);
            if (ClientUtils.checkStatus(parentFrame, getDocument(request))) {
                // On success only the selected row is removed locally; the list is not reloaded
                // from the server.
                configTable.removeRow(configTable.getSelectedRow());
            }
        }
    }

    /**
     * Функция выполняет действие при нажатии на кнопку сохранения выбранного конфигурационного файла.
     *
     * @param e - событие при нажатии на кнопку
     */
    void saveConfigButton_actionPerformed(ActionEvent e) {
        // A title that is empty after trimming is refused before any request is built.
        if (configTitle.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(parentFrame, "Введите назнание", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateModuleConfig");
        request.setModuleID(mid);
        // id comes from the base panel, while config_id is null for a new config and the opened
        // config's id otherwise.
        request.setAttribute("id", id);
        request.setAttribute("config_id", config_id);
        request.setAttribute("title", configTitle.getText().trim());
        // Title and text are trimmed, so the trailing newline editItem adds is dropped:
        // "a=1\nb=2\n" is sent as "a=1\nb=2".
        request.setAttribute("config", configData.getText().trim());

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(parentFrame, doc)) {
            // On success the list is reloaded before returning to table mode. On failure the
            // editor stays open with the text intact, so nothing typed is lost.
            setData();
            newConfigButton.setEnabled(true);
            openConfigButton.setEnabled(true);
            deleteConfigButton.setEnabled(true);
            saveConfigButton.setEnabled(false);
            cancelConfigButton.setEnabled(false);
            setConfigButton.setEnabled(true);
            tableCardLayout.show(tablePanel, "table");
        }
    }

    /**
     * Функция выполняет действие при нажатии на кнопку отмены выбранного конфигурационного файла.
     *
     * @param e - событие при нажатии на кнопку
     */
    void cancelConfigButton_actionPerformed(ActionEvent e) {
        // No request is sent and the editor contents are left in place. Create or a later Open
        // replaces them.
        newConfigButton.setEnabled(true);
        openConfigButton.setEnabled(true);
        deleteConfigButton.setEnabled(true);
        saveConfigButton.setEnabled(false);
        cancelConfigButton.setEnabled(false);
        setConfigButton.setEnabled(true);
        tableCardLayout.show(tablePanel, "table");
    }

    /**
     * Функция выполняет действие при нажатии на кнопку установки выбранного конфигурационного файла.
     *
     * @param e - событие при нажатии на кнопку
     */
    void setConfigButton_actionPerformed(ActionEvent e) {
        // Works on the selected table row, not on the editor. On success the list is reloaded, so
        // setDocument moves the radio mark to the config now returned as active.
        config_id = ClientUtils.getRowID(this, configTable, "Выберите конфиг");
        if (config_id == null) {
            return;
        }
        Request request = new Request();
        request.setModule(module);
        request.setAction("SetModuleConfig");
        request.setModuleID(mid);
        request.setAttribute("config_id", config_id);
        if (ClientUtils.checkStatus(parentFrame, getDocument(request))) {
            setData();
        }
    }

}
