/*
 * Script library tab, where a BGEditor switches between a table listing the libraries and an
 * editor form. The list is filled from the WSScript web service, while loading, saving, validating
 * and deleting go through named requests to the server. A save first sends the form with a
 * validation flag, lets the user go on past a validation error, then checks that nobody saved a
 * newer revision meanwhile, and finally sends the real save. The editor keeps the id and the
 * loaded revision between calls, and any edit of its fields enables the Save action.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.common.BGException;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.Request;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.script.common.WSScript;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ScriptLibraryTabPanel extends BGTabPanel {

    /**
     * The name passed here matches the name the list form gives itself.
     */
    private BGEditor bgEditor = new BGEditor("table");
    private ScriptLibraryPanel scriptLibraryPanel;
    private Editor editorPanel;

    public ScriptLibraryTabPanel(JFrame parentFrame) {
        super("LibScriptFunctions", "Библиотеки скриптов");
        this.module = "script";
        this.parentFrame = parentFrame;
        setLayout(new BorderLayout());
        add(bgEditor, BorderLayout.CENTER);
        // Any "edit" property change from the editor calls setData through reflection, reloading
        // the list and disabling Save.
        bgEditor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, this, "setData"));
    }

    @Override
    public void init(JFrame parentFrame, String module, int mid) {
        // The forms are created only here, so setData must not run before init.
        super.init(parentFrame, module, mid);
        bgEditor.addForm(scriptLibraryPanel = new ScriptLibraryPanel());
        bgEditor.addForm(editorPanel = new Editor());
        setData();
    }

    class ScriptLibraryPanel extends BGUPanel {

        private BGUTable table;

        private BGTableModel<ScriptLibrary> model = new BGTableModel<ScriptLibrary>("script_lib") {

            @Override
            protected void initColumns() {
                addColumn("ID", 40, 40, 60, "id", true);
                addColumn("Имя", 120, 120, 200, "name", true);
                addColumn("Описание", 140, 140, -1, "title", true);
            }
        };

        public ScriptLibraryPanel() {
            super(new BorderLayout());
            setName("table");
        }

        @Override
        protected void jbInit() {
            // The model is created with the panel, while the table is built only in jbInit.
            table = new BGUTable(model);
            table.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double left click opens the selected row in the editor.
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        ScriptLibraryTabPanel.this.editItem();
                    }
                }
            });

            setLayout(new BorderLayout());
            add(BGSwingUtilites.wrapBorder(new JScrollPane(table), " Библиотеки "), BorderLayout.CENTER);
        }

        protected void setData() {

            try {
                // The whole list is fetched on every call and replaces the model's rows; a service
                // error is passed to the context rather than thrown.
                model.setData(getContext().getPort(WSScript.class).list());
            } catch (BGException e) {
                getContext().processException(e);
            }
        }
    }

    @Override
    public void setData() {
        // Reloads the list and turns Save off, as the form no longer holds unsaved edits.
        scriptLibraryPanel.setData();
        editorPanel.buttonChange(false);
    }

    @Override
    public void editItem() {
        editorPanel.editItem();
    }

    @Override
    public void newItem() {
        editorPanel.newItem();
    }

    @Override
    public void deleteItem() {
        editorPanel.deleteItem();
    }

    class Editor extends BGUPanel {

        private BGTextField name;
        private BGTextField title;
        private BSHEditor script;
        /**
         * Revision loaded or last saved, whose timestamp isActual compares with the server's
         * latest.
         */
        private Revision currentRevision;
        /**
         * Id sent with every request, kept as a string; "-1" marks a library not yet saved.
         */
        private String currentId;

        public Editor() {
            super(new GridBagLayout());
            setName("editor");
        }

        @Override
        protected void jbInit() {
            name = new BGTextField();
            title = new BGTextField();
            script = new BSHEditor();

            // Name takes 30% and description 70% of the top row, and the code area spans both
            // columns below, taking all extra space.
            add(BGSwingUtilites.wrapBorder(name, " Имя "),
                new GridBagConstraints(0, 0, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapBorder(title, " Описание "),
                new GridBagConstraints(1, 0, 1, 1, 0.7, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapBorder(script, " Код "),
                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            setBorder(new BGTitleBorder(" Редактирование "));

            // Every kind of text change in any of the three fields enables Save.
            DocumentListener dlistener = new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                    buttonChange(true);
                }

                public void insertUpdate(DocumentEvent e) {
                    buttonChange(true);
                }

                public void removeUpdate(DocumentEvent e) {
                    buttonChange(true);
                }
            };

            script.getTextPane().getDocument().addDocumentListener(dlistener);
            title.getDocument().addDocumentListener(dlistener);
            name.getDocument().addDocumentListener(dlistener);
            // The form starts with Save disabled until the first edit.
            buttonChange(false);
        }

        private Request newRequest() {
            // The same update request serves both the validation pass and the real save, so both
            // send the current form values.
            Request req = getContext().newRequest("ScriptLibraryUpdate");
            req.setAttribute("id", currentId);
            req.setAttribute("name", name.getText());
            req.setAttribute("title", title.getText());
            req.setAttribute("script", script.getText());
            return req;
        }

        @Override
        protected void initActions() {
            ActionListener validateListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    Request req = newRequest();
                    // The validation flag asks the server only to check the script, and nothing is
                    // stored on this pass.
                    req.setAttribute("validate", "1");
                    Document doc = getContext().getDocument(req);

                    if (ClientUtils.checkStatus(doc)) {
                        Element rootNode = doc.getDocumentElement();
                        String validationError = rootNode.getAttribute("validationError");
                        if (Utils.notBlankString(validationError)) {
                            // A missing line or column falls back to -1.
                            int validationLine = Utils.parseInt(rootNode.getAttribute("validationErrorEndLine"), -1);
                            int validationColumn = Utils.parseInt(rootNode.getAttribute("validationErrorEndColumn"), -1);
                            validationError += "\nСохранить скрипт?";
                            if (JOptionPane.showConfirmDialog(parentFrame, validationError, "Ошибка валидации скрипта",
                                                              JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.NO_OPTION) {
                                // Answering No moves the selection to the error position in the
                                // code and stops the save.
                                script.select(validationLine, validationColumn, validationLine, validationColumn);
                                return;
                            }
                            script.select(validationLine, validationColumn, validationLine, validationColumn);
                        }
                        // The real save runs only after the concurrent-edit check passes.
                        if (isActual()) {
                            req = newRequest();
                            // The second request is the same update without the validation flag,
                            // so the server stores it.
                            doc = ScriptLibraryTabPanel.this.getDocument(req);
                            if (ClientUtils.checkStatus(doc)) {
                                currentRevision = XMLUtils.unmarshal(doc, "/data/revision", Revision.class);
                                // The id is taken from the returned revision, so a new library at
                                // "-1" gets a real id and later saves send that id instead.
                                currentId = String.valueOf(currentRevision.getId());
                                // The name is locked once the library exists on the server.
                                name.setEditable(false);
                                buttonChange(false);
                            }
                        }
                    }
                }
            };
            newAction("ok", "Сохранить", validateListener);

            new DefaultAction("close", "Закрыть") {
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    // Save is enabled only while there are unsaved edits, so the prompt appears
                    // only then; the parent action runs whatever the answer.
                    if (Editor.this.getActionMap().get("ok").isEnabled()) {
                        if (JOptionPane.showConfirmDialog(Editor.this, "Сохранить изменения?", "Подтверждение",
                                                          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            Editor.this.getActionMap().get("ok").actionPerformed(e);
                        }
                    }
                    getParentAction().actionPerformed(e);
                }
            };
        }

        public void editItem() {
            // The table row gives only the id, and the fields are filled from a fresh server copy.
            ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
            currentId = lib != null ? String.valueOf(lib.getId()) : null;

            if (currentId != null) {
                lib = getLastLibrary();
                // If the server request fails, nothing is filled and the editor is not opened.
                if (lib != null) {
                    currentId = String.valueOf(lib.getId());
                    name.setText(lib.getName());
                    title.setText(lib.getTitle());
                    script.setText(lib.getScript());
                    // The loaded revision is kept so a later save can detect someone else's
                    // change.
                    currentRevision = lib.getRevision();
                    name.setEditable(false);
                    performActionOpen();
                }
            }
        }

        public void newItem() {
            // "-1" tells isActual to skip the version check and marks the record for the server as
            // new.
            currentId = "-1";
            name.setText("");
            title.setText("");
            script.setText("");
            name.setEditable(true);
            performActionOpen();
        }

        public void deleteItem() {
            ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
            currentId = lib != null ? String.valueOf(lib.getId()) : null;

            // Nothing happens when no row is selected.
            if (currentId != null) {

                if (JOptionPane.showConfirmDialog(this, "Вы действительно хотите удалить библиотеку?", "Удаление",
                                                  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    Request req = getContext().newRequest("ScriptLibraryDelete");
                    req.setAttribute("id", currentId);

                    Document doc = getContext().getDocument(req);
                    if (ClientUtils.checkStatus(doc)) {
                        // The list is reloaded only after the server reports success.
                        ScriptLibraryTabPanel.this.setData();
                    }
                }
            }
        }

        private boolean isActual() {
            if (currentId.equals("-1")) {
                return true;
            }

            Revision lastRevision = getLastRevision();
            // A failed revision request counts as not actual, so the save is cancelled.
            if (lastRevision == null) {
                return false;
            }
            Date newTimeRevision = lastRevision.getTimeRevision();
            Date oldTimeRevision = currentRevision.getTimeRevision();
            // The user is asked only when the server has a timestamp and the local one is missing
            // or differs; for example, a library loaded at 10:00 and saved by another user at
            // 10:05 triggers the prompt, while a missing server timestamp lets the save go on.
            if (newTimeRevision != null && (oldTimeRevision == null || oldTimeRevision.compareTo(newTimeRevision) != 0)) {
                if (JOptionPane.showConfirmDialog(this, "Скрипт был изменен " + userName(lastRevision.getUserId()) +
                    " пока вы правили, все равно сохранить?", "Контроль версий", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    return true;
                }
                else {
                    return false;
                }
            }

            return true;
        }

        private ScriptLibrary getLastLibrary() {
            if (currentId != null) {
                Request req = getContext().newRequest("ScriptLibraryGet");
                req.setAttribute("id", currentId);
                Document doc = getContext().getDocument(req);

                if (ClientUtils.checkStatus(doc)) {
                    // The library is read from the /data/scriptLibrary element of the reply.
                    return XMLUtils.unmarshal(doc, "/data/scriptLibrary", ScriptLibrary.class);
                }
            }

            return null;
        }

        private Revision getLastRevision() {
            if (currentId != null) {
                Request req = getContext().newRequest("ScriptLibraryGet");
                req.setAttribute("id", currentId);
                // The revision flag makes the same get request return only the latest revision,
                // read from /data/revision.
                req.setAttribute("revision", "1");
                Document doc = getContext().getDocument(req);

                if (ClientUtils.checkStatus(doc)) {
                    return XMLUtils.unmarshal(doc, "/data/revision", Revision.class);
                }
            }

            return null;
        }

        private String userName(int userId) {
            String result = "";
            // Ids of zero or less, and failed requests, give an empty string.
            if (userId > 0) {
                Request request = new Request();
                request.setModule("admin.bgsecure");
                request.setAction("GetUser");
                request.setAttribute("id", userId);
                Document doc = getContext().getDocument(request);
                if (ClientUtils.checkStatus(doc)) {
                    Element user = XMLUtils.selectElement(doc, "/data/user");
                    // Missing attributes become empty, so a user with only a login "adm" shows as
                    // " (adm)".
                    result = XMLUtils.getAttribute(user, "name", "") + " (" + XMLUtils.getAttribute(user, "login", "") + ")";
                }
            }
            return result;
        }

        private void buttonChange(boolean enable) {
            Action okButton = getActionMap().get("ok");
            // The enabled state is set only when it actually changes.
            if (okButton.isEnabled() != enable) {
                okButton.setEnabled(enable);
            }
        }
    }
}
