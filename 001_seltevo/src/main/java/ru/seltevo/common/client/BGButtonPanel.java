/*
 * Builds a single-row strip of buttons from ButtonItem descriptors and passes every click on those
 * buttons to listeners registered on the panel itself. Each button's own action listener calls
 * fireActionPerformed, which hands the original event to a snapshot of the panel's listener list.
 * The list is copy-on-write: add and remove build a new Vector and swap the field, so dispatch can
 * iterate without holding a lock. Items are matched to buttons by command string, both in
 * getButton and in ButtonItem.equals.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.ActionPerformer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGButtonPanel extends JPanel implements ActionPerformer {

    /**
     * Describes one slot of the panel; an item whose text, command and icon are all null becomes
     * stretchable empty space instead of a button.
     */
    public static class ButtonItem {

        public String text;
        public String command;
        public Icon icon;

        public ButtonItem(String text, String command) {
            this(text, command, null);
        }

        public ButtonItem(String text, String command, Icon icon) {
            this.text = text;
            this.command = command;
            this.icon = icon;
        }

        /**
         * Equality is by command only and also accepts a plain String, so OK.equals("ok") is true;
         * any other type falls back to identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof String) {
                String actionCommand = (String) obj;
                return command.equals(actionCommand);
            }
            if (obj instanceof ButtonItem) {
                ButtonItem otherButtonItem = (ButtonItem) obj;
                return command.equals(otherButtonItem.command);
            }
            return super.equals(obj);
        }

    }

    /**
     * All three fields are null, so the constructor turns this item into glue that takes up spare
     * width.
     */
    public static ButtonItem GLUE = new ButtonItem(null, null);
    // обычные кнопки
    public static ButtonItem SELECTALL = new ButtonItem("Все", "select");
    public static ButtonItem CLEAR = new ButtonItem("Сброс", "clear");
    public static ButtonItem OK = new ButtonItem("Ок", "ok");
    public static ButtonItem CANCEL = new ButtonItem("Отмена", "cancel");
    public static ButtonItem CLOSE = new ButtonItem("Закрыть", "close");
    public static ButtonItem HELP = new ButtonItem("Справка", "help");
    public static ButtonItem RESET = new ButtonItem("Восстановить", "reset");
    // кнопки с иконками
    public static ButtonItem PRINT_M = new ButtonItem("", "print", ClientUtils.getIcon("print"));
    public static ButtonItem SAVE_M = new ButtonItem("", "save", ClientUtils.getIcon("save"));
    public static ButtonItem EMAIL_M = new ButtonItem("", "email", ClientUtils.getIcon("email"));
    public static ButtonItem DO_M = new ButtonItem("", "do", ClientUtils.getIcon("do"));

    /**
     * Replaced as a whole on every change and never edited in place, so a reader holding the old
     * reference sees a stable list.
     */
    private transient Vector<ActionListener> actionListeners;

    public BGButtonPanel(ButtonItem... buttonItems) {

        setLayout(new GridBagLayout());
        if (buttonItems != null) {
            int index = 0;
            // Each item takes the next grid column in row 0. For (GLUE, OK, CANCEL) the glue sits
            // in column 0 with weightx 1.0 and absorbs all spare width, pushing both buttons to
            // the right edge.
            for (ButtonItem item : buttonItems) {

                if (item.text == null && item.command == null && item.icon == null) {
                    add(Box.createGlue(), new GridBagConstraints(index++, 0, 1, 1, 1.0D, 0.0D,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                            0, 0));
                } else {
                    JButton button = new JButton();
                    button.setIcon(item.icon);
                    button.setActionCommand(item.command);
                    button.setText(item.text);

                    button.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            fireActionPerformed(e);
                        }
                    });

                    // Buttons get weightx 0 and keep their natural size, with a 4-pixel gap on
                    // their right.
                    add(button, new GridBagConstraints(index++, 0, 1, 1, 0.0D, 0.0D,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
                }
            }
        }
    }

    /**
     * Scans the panel's children for the first JButton whose action command equals the item's
     * command; returns null when none matches.
     */
    public JButton getButton(ButtonItem item) {
        for (Component component : getComponents()) {
            if (component instanceof JButton) {
                JButton button = (JButton) component;
                if (item.command.equals(button.getActionCommand())) {
                    return button;
                }
            }
        }
        return null;
    }

    public void setSelected(ButtonItem item) {
        JButton button = getButton(item);
        if (button != null) {
            button.setSelected(true);
        }
    }

    /**
     * Copies the field into a local first, so listeners added or removed during dispatch swap in a
     * new Vector and leave the list being iterated unchanged.
     */
    @Override
    public void fireActionPerformed(ActionEvent e) {
        if (actionListeners != null) {
            Vector<ActionListener> actionListeners = this.actionListeners;
            int count = actionListeners.size();
            for (int i = 0; i < count; i++) {
                actionListeners.elementAt(i).actionPerformed(e);
            }
        }
    }

    public synchronized void removeActionListener(ActionListener l) {
        if (actionListeners != null && actionListeners.contains(l)) {
            Vector<ActionListener> v = new Vector<ActionListener>();
            v.addAll(actionListeners);
            v.removeElement(l);
            actionListeners = v;
        }
    }

    /**
     * A listener already present is ignored, and the field is replaced only when something was
     * actually added.
     */
    public synchronized void addActionListener(ActionListener l) {
        Vector<ActionListener> v = new Vector<ActionListener>();
        if (actionListeners != null) {
            v.addAll(actionListeners);
        }
        if (!v.contains(l)) {
            v.addElement(l);
            actionListeners = v;
        }
    }

}
