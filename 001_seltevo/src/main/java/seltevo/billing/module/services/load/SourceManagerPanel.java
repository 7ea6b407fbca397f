/*
 * Draws a 31-day by 24-hour grid in which each cell's colour comes from six per-day hour bit masks
 * loaded from the child nodes of an XML element by setData. Masks 1 to 5 are mixed into the cell
 * colour, and mask 6 adds a small red marker. Pressing and dragging the left button selects a
 * rectangle of days and hours, which other code reads through getSelectArea. A right press shows a
 * popup whose items fire property changes, so listeners can act on the current selection.
 * setViewMode chooses which masks are drawn, and the mouse handlers and paint share the cursor,
 * press and selection fields.
 */
package seltevo.billing.module.services.load;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class SourceManagerPanel extends JPanel
{

  /**
   * cursorX is the 1-based day column of the selection's left edge and cursorY the 0-based hour
   * row of its top edge; with selectAreaW and selectAreaH they form the rectangle returned by
   * getSelectArea.
   */
  private int cursorX = 1;
  private int cursorY = 0;
  /**
   * The last cell reached during a drag, compared so the selection is recomputed and repainted
   * only when the pointer enters a new column or row.
   */
  private int pX = 1;
  private int pY = 0;
  /**
   * Anchor cell set by a left press; dragging stretches the selection from here in either
   * direction.
   */
  private int pressX = 1;
  private int pressY = 0;
  private int selectAreaW = 1;
  private int selectAreaH = 1;
  /**
   * Cell side in pixels; indent is the left margin, ruleWidth the band for axis labels,
   * zeroPointSize the side of the red marker.
   */
  private int size = 15;
  private int indent = 5;
  private int ruleWidth = 20;
  private int zeroPointSize = 4;

  private int graphWidth = 0;
  private int graphHeight = 0;

  private Font ruleFont = new Font("", Font.PLAIN, 10);
  private Font dataFont = new Font("", Font.BOLD, 12);
  /**
   * Drawn below the grid and cleared on each left press.
   */
  private String dataText = "";

  private JPopupMenu popup = new JPopupMenu();

  /**
   * Visibility flags for masks 1 to 6, by index 0 to 5.
   */
  private boolean[] checkboxes = { true, true, true, true, true, true};

  // per-day hour bit masks, indexed by day of month
  private int[] hourMask1 = new int[32];
  private int[] hourMask2 = new int[32];
  private int[] hourMask3 = new int[32];
  private int[] hourMask4 = new int[32];
  private int[] hourMask5 = new int[32];
  /**
   * hourMask6 is not mixed into the cell colour; its set bits draw the red marker.
   */
  private int[] hourMask6 = new int[32];

  public SourceManagerPanel()
  {
    // With size 15 and ruleWidth 20 the graph is 485 by 380 pixels, giving a preferred size of 495
    // by 400.
    graphWidth = 31*size+ruleWidth;
    graphHeight = 24*size+ruleWidth;
    setPreferredSize(new Dimension(graphWidth+2*indent, graphHeight+4*indent));
    reloadPopupMenuItems(true, -1);
    // Enabling these masks makes the process*Event overrides receive events even when no listeners
    // are registered.
    enableEvents(AWTEvent.KEY_EVENT_MASK| AWTEvent.MOUSE_EVENT_MASK| AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  /**
   * Rebuilds the menu from scratch; the two load items appear only for sourceType 1 or 2 or when
   * needLoadMenuItems is true, and every item goes through one shared listener.
   */
  public void reloadPopupMenuItems(boolean needLoadMenuItems, int sourceType)
  {
    popup.removeAll();

    ActionListener al = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        popupMenu_actionPerformed((JMenuItem)e.getSource());
      }
    };

    JMenuItem item = null;
    if(sourceType == 1 || sourceType == 2 || needLoadMenuItems) {
      item = new JMenuItem("Добавить в загрузку (текущий источник)");
      item.setActionCommand("load");
      item.addActionListener(al);
      popup.add(item);

      item = new JMenuItem("Удалить из загрузки (текущий источник)");
      item.setActionCommand("deleteLoad");
      item.addActionListener(al);
      popup.add(item);

      popup.addSeparator();
    }

    item = new JMenuItem("Добавить в обработку (текущий источник)");
    item.setActionCommand("proccess");
    item.addActionListener(al);
    popup.add(item);

    item = new JMenuItem("Добавить в обработку (все источники)");
    item.setActionCommand("proccessAll");
    item.addActionListener(al);
    popup.add(item);

    item = new JMenuItem("Удалить из обработки (текущий источник)");
    item.setActionCommand("deleteProccess");
    item.addActionListener(al);
    popup.add(item);

    item = new JMenuItem("Удалить из обработки (все источники)");
    item.setActionCommand("deleteProccessAll");
    item.addActionListener(al);
    popup.add(item);

    popup.addSeparator();

    item = new JMenuItem("Установить метку (текущий источник)");
    item.setActionCommand("label");
    item.addActionListener(al);
    popup.add(item);

    item = new JMenuItem("Установить метку (все источники)");
    item.setActionCommand("labelAll");
    item.addActionListener(al);
    popup.add(item);

    item = new JMenuItem("Удалить метку (текущий источник)");
    item.setActionCommand("deleteLabel");
    item.addActionListener(al);
    popup.add(item);

    item = new JMenuItem("Удалить метку (все источники)");
    item.setActionCommand("deleteLabelAll");
    item.addActionListener(al);
    popup.add(item);
  }

  protected void processMouseMotionEvent(MouseEvent e)
  {
    if(e.getID() != MouseEvent.MOUSE_DRAGGED) {
      super.processMouseMotionEvent(e);
      return;
    }

    Point p = e.getPoint();

    // Converts the pointer to grid-relative pixels; for example, the point (100, 60) gives x 75
    // and y 40, which is day 75/15+1 = 6 and hour 40/15 = 2. Points outside the grid leave the
    // selection unchanged.
    int x = p.x-indent-ruleWidth;
    int y = p.y-ruleWidth;

    if(x > 0 && x < 31*size && y > 0 && y < 24*size) {
      boolean fl = false;
      x = x/size+1;
      y = y/size;

      if(pX != x) {
        // Width counts both end columns, so pressX 3 dragged to day 7 gives width 5 from day 3,
        // and dragged to day 1 gives width 3 from day 1.
        if(x-pressX >= 0) {
          cursorX = pressX;
          selectAreaW = x-pressX+1;
        }
        else {
          selectAreaW = pressX-x+1;
          cursorX = x;
        }
        pX = x;
        fl = true;
      }

      if(pY != y) {
        if(y-pressY >= 0) {
          cursorY = pressY;
          selectAreaH = y-pressY+1;
        }
        else {
          selectAreaH = pressY-y+1;
          cursorY = y;
        }
        pY = y;
        fl = true;
      }

      if(fl) repaint();

    }
  }

  protected void processMouseEvent(MouseEvent e)
  {
    // Calls super first so that registered mouse listeners still get every event, then repaints
    // for each event, but only presses change any state.
    super.processMouseEvent(e);

    repaint();

    if(e.getID() != MouseEvent.MOUSE_PRESSED) return;

    Point p = e.getPoint();
    int mods = e.getModifiers();
    if((mods&MouseEvent.BUTTON1_MASK) > 0) {
      dataText = "";

      int x = p.x-indent-ruleWidth;
      int y = p.y-ruleWidth;

      // The strict bounds skip a press exactly on the grid's top or left edge.
      if(x > 0 && x < 31*size && y > 0 && y < 24*size) {
        selectAreaW = 1;
        selectAreaH = 1;
        cursorX = x/size+1;
        pressX = cursorX;
        cursorY = y/size;
        pressY = cursorY;
        repaint();
      }
    }
    else if((mods&MouseEvent.BUTTON3_MASK) > 0) {
      // A right press leaves the selection alone, so menu actions apply to what was last selected.
      popup.show(e.getComponent(), p.x, p.y);
    }
  }

  protected void processKeyEvent(KeyEvent e)
  {
    super.processKeyEvent(e);
  }

  private void popupMenu_actionPerformed(JMenuItem item)
  {
    // Maps each action command to a property name and sends the menu item as the new value.
    // Because the item never equals the empty old value, the property change is reported to
    // listeners.
    String actionCommand = item.getActionCommand();
    if("load".equals(actionCommand)) {
      firePropertyChange("sourceLoad", "", item);
    }
    else if("deleteLoad".equals(actionCommand)) {
      firePropertyChange("deleteLoad", "", item);
    }
    else if("deleteLoadAll".equals(actionCommand)) {
      firePropertyChange("deleteLoadAll", "", item);
    }
    else if("proccess".equals(actionCommand)) {
      firePropertyChange("sourceProccess", "", item);
    }
    else if("proccessAll".equals(actionCommand)) {
      firePropertyChange("sourceProccessAll", "", item);
    }
    else if("deleteProccess".equals(actionCommand)) {
      firePropertyChange("deleteProccess", "", item);
    }
    else if("deleteProccessAll".equals(actionCommand)) {
      firePropertyChange("deleteProccessAll", "", item);
    }
    else if("delete".equals(actionCommand)) {
      firePropertyChange("deleteProccess", "", item);
    }
    else if("label".equals(actionCommand)) {
      firePropertyChange("addLabel", "", item);
    }
    else if("labelAll".equals(actionCommand)) {
      firePropertyChange("addLabelAll", "", item);
    }
    else if("deleteLabel".equals(actionCommand)) {
      firePropertyChange("deleteLabel", "", item);
    }
    else if("deleteLabelAll".equals(actionCommand)) {
      firePropertyChange("deleteLabelAll", "", item);
    }

    repaint();
  }

  public void setData(Node info)
  {
    // All masks are cleared first, so days missing from info read as zero.
    for(int i=0; i<hourMask1.length; i++) {
      hourMask1[i] = 0;
      hourMask2[i] = 0;
      hourMask3[i] = 0;
      hourMask4[i] = 0;
      hourMask5[i] = 0;
      hourMask6[i] = 0;
    }
    if(info != null && info.hasChildNodes()) {
      NodeList list = info.getChildNodes();
      String id, value;
      for(int j=0; j<list.getLength(); j++) {
        Node node = list.item(j);

        // The id attribute picks the day slot and must lie in 0 to 31; a missing id gives slot 0,
        // which paint never reads.
        id = XMLUtils.getAttributeValue(node, "id", "0");
        int day = Utils.parseInt(id, 0);

        value = XMLUtils.getAttributeValue(node, "v1", "0");
        hourMask1[day] = Utils.parseInt(value, 0);

        value = XMLUtils.getAttributeValue(node, "v2", "0");
        hourMask2[day] = Utils.parseInt(value, 0);

        value = XMLUtils.getAttributeValue(node, "v3", "0");
        hourMask3[day] = Utils.parseInt(value, 0);

        value = XMLUtils.getAttributeValue(node, "v4", "0");
        hourMask4[day] = Utils.parseInt(value, 0);

        value = XMLUtils.getAttributeValue(node, "v5", "0");
        hourMask5[day] = Utils.parseInt(value, 0);

        value = XMLUtils.getAttributeValue(node, "v6", "0");
        hourMask6[day] = Utils.parseInt(value, 0);
      }
    }
    repaint();
  }

  public String getToolTipText(MouseEvent e)
  {
    return super.getToolTipText(e);
  }

  public Rectangle getSelectArea()
  {
    // Cell units, not pixels: x is a 1-based day and y a 0-based hour.
    return new Rectangle(cursorX, cursorY, selectAreaW, selectAreaH);
  }

  public void paint(Graphics g)
  {
    g.setColor(UIManager.getColor("Panel.background"));
    g.fillRect(0, 0, getSize().width, getSize().height);

    g.setColor(Color.white);
    for(int d=1; d<32; d++) {
      for(int h=0; h<24; h++) {
        int k = 1<<h;

        // A mask adds its colour bits only where its hour bit is clear or it is hidden. A cell
        // with no bits set gets 0xF0F0F0, light grey, while a cell where all five shown masks are
        // set gets 0, black.
        int color = (
            ((hourMask1[d]&k) > 0 && checkboxes[0])? 0 : 0x801020)|
            (((hourMask2[d]&k) > 0 && checkboxes[1])? 0 : 0x008040)|
            (((hourMask3[d]&k) > 0 && checkboxes[2])? 0 : 0x100080)|
            (((hourMask4[d]&k) > 0 && checkboxes[3])? 0 : 0x204000)|
            (((hourMask5[d]&k) > 0 && checkboxes[4])? 0 : 0x402010)
            ;

        g.setColor(new Color(color));
        g.fillRect(indent+ruleWidth+size*(d-1), ruleWidth+size*h, size, size);

        if (((hourMask6[d]&k) > 0) && checkboxes[5]) {
          // With size 15 and zeroPointSize 4 the offset is 5, and the extra pixel skips the grid
          // line, so the marker starts 6 pixels into the cell.
          int pointOffset = (size - zeroPointSize)/2;
          g.setColor(Color.RED);
          g.fillRect(indent+ruleWidth+size*(d-1)+pointOffset+1, ruleWidth+size*h+pointOffset+1, zeroPointSize, zeroPointSize);
        }
      }
    }

    g.setFont(ruleFont);
    FontMetrics FM = g.getFontMetrics();

    g.setColor(Color.black);
    // Draws 32 lines to bound 31 columns; each label 1 to 31 is centred over the column to the
    // left of its line.
    for(int x=0; x<32; x++) {
      int x1 = indent+ruleWidth+x*size;
      g.drawLine(x1, ruleWidth, x1, graphHeight);
      if(x > 0) g.drawString(""+x, x1-size/2-
          FM.stringWidth(""+x)/2, ruleWidth-FM.getDescent());
    }

    // Draws 25 lines to bound 24 rows; hour labels are zero-padded, right-aligned against the grid
    // and roughly centred in their row.
    for(int y=0; y<25; y++) {
      int y1 = ruleWidth+y*size;
      g.drawLine(indent+ruleWidth, y1, indent+graphWidth, y1);
      if(y < 24)
        g.drawString((y<10? "0"+y : ""+y), indent+ruleWidth-FM.getDescent()-FM.stringWidth(y<10? "0"+y : ""+y),
          ruleWidth+y*size+size/2+FM.getAscent()/2-FM.getLeading());
    }

    // Draws the frame one pixel outside the selected cells so it stays visible over the grid
    // lines.
    g.drawRect(indent+ruleWidth+size*
        (cursorX-1)-1, ruleWidth+size*cursorY-1, selectAreaW*size+2, selectAreaH*size+2);

    g.setFont(dataFont);
    // The baseline sits one row below the last hour row.
    g.drawString(dataText, ruleWidth+indent, ruleWidth+25*size);
  }

  /**
   * Sets which masks paint uses, in the same order as hourMask1 to hourMask6, then redraws.
   */
  public void setViewMode(boolean show1, boolean show2, boolean show3, boolean show4, boolean show5, boolean show6)
  {
    checkboxes[0] = show1;
    checkboxes[1] = show2;
    checkboxes[2] = show3;
    checkboxes[3] = show4;
    checkboxes[4] = show5;
    checkboxes[5] = show6;
    repaint();
  }
}
