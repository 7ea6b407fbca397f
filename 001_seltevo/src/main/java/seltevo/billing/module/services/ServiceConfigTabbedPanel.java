/*
 * Base panel for module configuration tabs. It turns a left double-click in a table into the
 * subclass's editItem, runs add and edit dialogs, and sends a delete request for a selected row,
 * calling setData afterwards so the subclass reloads its data. It also fills e-mail fields from
 * the user's saved settings or, failing that, from the server, and saves them under the same key.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Создание шаблонной панели конфигурации модуля.
 */
public abstract class ServiceConfigTabbedPanel extends BGTabPanel {

    public ServiceConfigTabbedPanel() {
        super(null, null);
    }

    /**
     * Обработчик события: мышь кликнули в таблице
     * Если была нажата левая кнопка мыши и это двойной щелчок - редактировать.
     *
     * @param e
     */
    protected void table_mouseClicked(MouseEvent e) {
        // Clicks without the left button are ignored, and single left clicks do nothing.
        if ((e.getModifiers() & e.BUTTON1_MASK) == 0) {
            return;
        }
        if (e.getClickCount() == 2) {
            editItem();
            return;
        }
    }

    /**
     * Добавить строку в таблицу
     *
     * @param editor - вызываемый диалог для добавления
     */
    protected void addRow(BGDialog editor) {
        // The dialog receives the id "new" before setData, and the panel reloads its own data once
        // setVisible returns.
        editor.setID("new");
        editor.setData();
        editor.setVisible(true);
        setData();
    }

    /**
     * Отредактировать строку
     *
     * @param editor  - вызываемый диалог для редактирования
     * @param table - таблица
     */
    protected void editRow(BGDialog editor, BGTable table) {
        // Without a selected row no dialog is opened and nothing is reloaded.
        String id = ClientUtils.getRowID(this, table, "Выберите строку для редактирования");
        if (id == null) {
            return;
        }
        editor.setID(id);
        editor.setData();
        editor.setVisible(true);
        setData();
    }

    /**
     * удалить строку из таблицы
     *
     * @param table  - таблица
     * @param action - действие, выполняемое при удалении
     */
    protected void deleteRow(BGTable table, String action) {
        String id = ClientUtils.getRowID(this, table, "Выберите строку для удаления");
        if (id == null) {
            return;
        }
        Request request = new Request();
        request.setModule(module);
        request.setAction(action);
        request.setAttribute("id", id);
        // The status result is not used, so the list is reloaded whether or not the delete
        // succeeded.
        ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request));
        setData();
    }

    /**
     * ищет email-адрес для всех вкладок
     *
     * @param email_tf_list
     */
    protected void setUserEmail(JTextField email_tf_list[]) {
        for (JTextField email_tf : email_tf_list) {
            // A saved value under "<field name>.email" wins; a field named notify reads
            // notify.email. Otherwise a GetUserEmail request is sent for that field, and the value
            // attribute of /data/userEmail fills it. If that element is absent the field keeps its
            // text.
            String email = setup.get(email_tf.getName() + ".email", null);
            if (Utils.notBlankString(email)) {
                email_tf.setText(email);
            } else {
                Request req = new Request();
                req.setModule("admin");
                req.setAction("GetUserEmail");
                Document doc = getDocument(req);
                if (ClientUtils.checkStatus(this, doc)) {
                    Element element = XMLUtils.selectElement(doc, "/data/userEmail");
                    if (element != null) {
                        email = element.getAttribute("value");
                        email_tf.setText(email);
                    }
                }
            }
        }
    }
    
    protected void saveUserEmail(JTextField emailTf){
        // Stores the trimmed text under the same key setUserEmail reads, then saves the user
        // config.
        setup.getUserConfig().set(emailTf.getName() + ".email", emailTf.getText().trim());
        setup.saveUserConfig();
    }
}
