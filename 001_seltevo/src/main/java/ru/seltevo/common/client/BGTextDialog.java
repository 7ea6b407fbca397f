/*
 * Resizable dialog showing a scrollable text area above a single close button. Callers fill the
 * text through getTextArea and show it; the close button, also the default button for Enter, hides
 * and disposes the dialog.
 */
package ru.seltevo.common.client;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class BGTextDialog extends JDialog
{
    private JTextArea jTextArea = new JTextArea();

    public BGTextDialog() {
        super();

        Container container = getContentPane();

        container.setLayout(new GridBagLayout());
        // Weights of 1.0 with BOTH fill give all extra space to the text area; the button row
        // keeps its natural size.
        container.add(new JScrollPane(jTextArea), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        final JButton buttonOk = new JButton("Закрыть");
        container.add(buttonOk, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        getRootPane().setDefaultButton(buttonOk);

        // pack uses this 640 by 480 preferred size, so the dialog opens at that size whatever the
        // text length.
        setPreferredSize(new Dimension(640, 480));

        buttonOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        pack();

        // Centred after pack, once the dialog has its size.
        setLocationRelativeTo(null);
    }

    /**
     * Returns the live text area shown in the dialog, so setting its text updates the view.
     */
    public JTextArea getTextArea() {
        return jTextArea;
    }
}
