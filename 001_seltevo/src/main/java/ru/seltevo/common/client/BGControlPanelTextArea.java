/*
 * Wraps a word-wrapping text area in a scroll pane inside a panel with an optional titled border,
 * and re-exposes the text area's focus-lost events to listeners registered on the panel.
 * addFocusListener registers each listener with the panel itself and also in a private
 * copy-on-write list. When the inner text area loses focus, jTextArea_focusLost calls
 * fireFocusLost, which notifies every listener in that list. The width and height setters pin one
 * dimension of the minimum and preferred size and keep the other at the current preferred value.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGTitleBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class BGControlPanelTextArea extends JPanel
{
    private JTextArea jTextArea = new JTextArea();
    private TitledBorder titledBorder;
    private transient Vector<FocusListener> focusListeners;

    public BGControlPanelTextArea()
    {
        this(null);
    }

    /**
     * A null title leaves the panel without a border; setTitle can add one later.
     */
    public BGControlPanelTextArea(String borderText)
    {
        jTextArea.setMargin(new Insets(3,3,3,3));
        this.setLayout(new GridBagLayout());
        if (borderText != null)
        {
            setTitle(borderText);
        }
        jTextArea.setLineWrap(true);
        jTextArea.setWrapStyleWord(true);
        jTextArea.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                jTextArea_focusLost(e);
            }
        });

        // The scroll pane fills the whole cell in both directions, inset 5 pixels on the left,
        // bottom and right but not on top.
        this.add(new JScrollPane(jTextArea),
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0,5,5,5),
                                        0,0));
    }

    public String getText()
    {
        return jTextArea.getText();
    }

    public void setText(String txt)
    {
        jTextArea.setText(txt);
    }

    public JTextArea getJTextArea()
    {
        return jTextArea;
    }

    /**
     * Creates the border on the first call and afterwards only changes its text, so repeated calls
     * keep a single border.
     */
    public void setTitle(String title)
    {
        if (titledBorder == null)
        {
            titledBorder = new BGTitleBorder(title);
            setBorder(titledBorder);
        }
        else
        {
            titledBorder.setTitle(title);
        }
    }

    /**
     * Sets minimum and preferred width to the same value so the layout does not shrink the panel
     * below it; height stays at the current preferred height.
     */
    public void setWidthSize(int width)
    {
        setMinimumSize(new Dimension(width, getPreferredSize().height));
        setPreferredSize(new Dimension(width,getPreferredSize().height));
    }

    public void setHeightSize(int height)
    {
        setMinimumSize(new Dimension(getPreferredSize().width,height));
        setPreferredSize(new Dimension(getPreferredSize().width, height));
    }

    public synchronized void removeFocusListener(FocusListener l)
    {
        super.removeFocusListener(l);
        if (focusListeners != null && focusListeners.contains(l))
        {
            Vector<FocusListener> v = new Vector<FocusListener>();
            v.addAll(focusListeners);
            v.removeElement(l);
            focusListeners = v;
        }
    }

    /**
     * super registers the listener for the panel's own focus events, while the private list also
     * routes the text area's focus-lost events to it, so such a listener can get focusLost from
     * both sources.
     */
    public synchronized void addFocusListener(FocusListener l)
    {
        super.addFocusListener(l);
        Vector<FocusListener> v = new Vector<FocusListener>();
        if (focusListeners != null)
        {
            v.addAll(focusListeners);
        }
        if (!v.contains(l))
        {
            v.addElement(l);
            focusListeners = v;
        }
    }

    /**
     * Iterates a snapshot of the list reference; add and remove replace the Vector rather than
     * editing it, so the loop's count stays valid.
     */
    protected void fireFocusGained(FocusEvent e)
    {
        if (focusListeners != null)
        {
            Vector<FocusListener> actionListeners = this.focusListeners;
            int count = actionListeners.size();
            for (int i=0; i<count; i++)
            {
                actionListeners.elementAt(i).focusGained(e);
            }
        }
    }

    protected void fireFocusLost(FocusEvent e)
    {
        if (focusListeners != null)
        {
            Vector<FocusListener> actionListeners = this.focusListeners;
            int count = actionListeners.size();
            for (int i=0; i<count; i++)
            {
                actionListeners.elementAt(i).focusLost(e);
            }
        }
    }

    private void jTextArea_focusLost(FocusEvent e)
    {
        fireFocusLost(e);
    }
}
