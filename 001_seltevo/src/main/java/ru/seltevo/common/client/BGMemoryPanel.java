/*
 * Draws a live heap gauge: layered bars for maximum, allocated and used memory, with a text label,
 * repainted about once a second by a background thread that start() launches. Clicking the panel
 * requests garbage collection.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class BGMemoryPanel extends JPanel
{
    /**
     * Created in the constructor but runs only after start() is called.
     */
    private Thread th;

    /**
     * Bytes per mebibyte; values are truncated by integer division, so 1.9 MiB shows as 1M.
     */
    private static final long UNIT_DELIM = 1024*1024;
    private static final String UNIT_NAME = "M";

    private static final Color COLOR_MAX = new Color(192,192,192);
    private static final Color COLOR_TOT = new Color(160,160,160);
    private static final Color COLOR_USE = new Color(245,245,181);

    private static final int TIMEOUT = 1000;

    private boolean blink = false;

    public BGMemoryPanel()
    {
        th = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                while (!Thread.interrupted())
                                {
                                    try {
                                        Thread.sleep(TIMEOUT);
                                        repaint();
                                    }
                                    catch (InterruptedException e) {
                                        // sleep clears the interrupt flag when it throws; setting
                                        // it again lets the loop condition see it and end the
                                        // thread.
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        });

        addMouseListener(new MouseAdapter()
                         {
                             public void mouseClicked(MouseEvent e)
                             {
                                 System.gc();
                                 System.gc();
                                 System.gc();
                             }
                         });
    }

    public void paintComponent(Graphics g)
    {
        render(g);
    }

    private void render(Graphics g)
    {
        String s;

        // Used heap is allocated minus free. Example: 50 MiB used, 128 MiB total and 256 MiB max
        // give the label "50M/128M/256M".
        long use = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();

        s = String.valueOf(use/UNIT_DELIM)+UNIT_NAME;

        long total = Runtime.getRuntime().totalMemory();
        s += "/"+String.valueOf(total/UNIT_DELIM)+UNIT_NAME;

        long max = Runtime.getRuntime().maxMemory();
        if (max != Long.MAX_VALUE)
        {
            s += "/"+String.valueOf(max/UNIT_DELIM)+UNIT_NAME;
        }
        else
        {
            s += "/unlim";
            // With no limit, total serves as the scale, so the allocated bar fills the full width.
            max = total;
        }

        int maxWidth = getWidth();
        // Continuing the example on a 200-pixel panel: the allocated bar is 100 pixels and the
        // used bar 39 (200*50/256, truncated).
        int totalWidth = (int) (maxWidth*((double)total/max));
        int useWidth = (int) (maxWidth*((double)use/max));

        // Painted widest first so each narrower bar overlays the one before it.
        g.setColor(COLOR_MAX);
        g.fillRect(0, 0, maxWidth, getHeight());
        g.setColor(COLOR_TOT);
        g.fillRect(0, 0, totalWidth, getHeight());
        g.setColor(COLOR_USE);
        g.fillRect(0, 0, useWidth, getHeight());

        g.setColor(Color.BLACK);

        int sw = g.getFontMetrics().stringWidth(s);
        // The width of '0' serves as an approximate text height for vertical centering.
        int sh = g.getFontMetrics().charWidth('0');
        g.drawString(s, (getWidth()-sw)/2, (getHeight()+sh)/2);

        // This is an assignment, not a comparison: it flips blink on each repaint, so a one-pixel
        // dot in the top-right corner shows on every other paint and blinks with each refresh.
        if (blink = !blink)
        {
            g.drawLine(getWidth()-1, 0, getWidth()-1, 0);
        }
    }

    public void start()
    {
        th.start();
    }
}
