/*
 * Swing panel for picking one free number resource. The user chooses a category in the tree,
 * optionally types a from/to range and a date, and presses "Вывести". That button runs setData,
 * which asks the server for "FreeNumberResourceList" and fills the result list and the count
 * label. OK/Cancel go through stopSelect, which checks the date and the list selection before
 * passing an "ok" or "cancel" event to the listener given to setActionListener. The caller can
 * then read getNumber and getDate. init must run before setData because it sets the module and mid
 * and loads the category tree.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class NumberResourceSelectPanel extends BGPanel {
  
  /**
   * Supplies the category_id that setData sends. A blank selection stops the request before
   * anything is sent.
   */
  private NumberResourceCategoriesTreePanel categoriesTree = new NumberResourceCategoriesTreePanel(false);
  /**
   * Both range bounds are sent exactly as typed, with no check here, so an empty field is sent as
   * an empty attribute.
   */
  private BGTextField fromNumber = new BGTextField();
  private BGTextField toNumber = new BGTextField();
  private BGControlPanelDateNoB date = new BGControlPanelDateNoB();
  /**
   * Filled from the server's "list" element on each successful load. getNumber reads the id of its
   * selected entry.
   */
  private JList result = new JList();
  
  /**
   * Shows the size of the result list model after each successful load. Before the first load it
   * stays empty.
   */
  private JLabel countLabel = new JLabel();
  
  /**
   * Only one listener is held, and setActionListener replaces it. stopSelect calls it without a
   * null check, so it must be set before OK or Cancel can be pressed.
   */
  private ActionListener actionListener;
  
  public NumberResourceSelectPanel() {
    jbInit();
  }
  
  /**
   * The tree fills the left column. The right column stacks the range row, the date/go row, the
   * list, the count row and the OK/Cancel buttons in rows 0 to 4.
   */
  private void jbInit() {
    setLayout(new GridBagLayout());
    
    JPanel numRangePanel = new JPanel(new GridBagLayout());
    numRangePanel.add(new JLabel("С"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    numRangePanel.add(fromNumber, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    numRangePanel.add(new JLabel("ПО"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    numRangePanel.add(toNumber, new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    
    JButton goButton = new JButton("Вывести");
    goButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setData();
      }
    });
    
    JPanel goPanel = new JPanel(new GridBagLayout());
    goPanel.add(new JLabel("На дату:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    goPanel.add(date, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    goPanel.add(goButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    
    Font font = ClientUtils.font14bold;
    
    JPanel countPanel = new JPanel(new GridBagLayout());
    JLabel countText = new JLabel("Доступно номеров: ");
    countText.setFont(font);
    countLabel.setFont(font);
    countPanel.add(countText, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    countPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
    okCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Only the command "ok" counts as confirmation. Any other command goes down the cancel
        // branch.
        stopSelect(e.getActionCommand().equals("ok"));
      }
    });
    
    // Defaults to the current date so that the first "Вывести" passes the blank-date check in
    // setData.
    date.setDateCalendar(new GregorianCalendar());
    
    // A gridheight of 5 lets the tree span all five rows of the right column.
    add(categoriesTree, new GridBagConstraints(0, 0, 1, 5, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(numRangePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    add(goPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    add(new JScrollPane(result), new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    add(countPanel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    add(okCancel, new GridBagConstraints(1, 4, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
  }
  
  /**
   * Both this panel and the tree use the fixed module "admin.resource" with the given mid. The
   * tree is loaded right away.
   */
  public void init(JFrame frame, int mid) {
    super.init(frame, "admin.resource", mid);
    
    categoriesTree.init(frame, "admin.resource", mid);
    categoriesTree.setData();
  }
  
  @Override
  public void setData() {
    // The date is checked first, then the category. Each failure shows an error dialog and returns
    // without sending a request or touching the list.
    final String date = this.date.getDateString();
    if(Utils.isBlankString(date)) {
      JOptionPane.showMessageDialog(this, "Выберите дату", "Ошибка", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    final String categoryId = categoriesTree.getSelectedId();
    if(Utils.isBlankString(categoryId)) {
      JOptionPane.showMessageDialog(this, "Выберите категорию", "Ошибка", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    Request request = new Request();
    request.setModule(module);
    request.setAction("FreeNumberResourceList");
    request.setModuleID(mid);
    request.setAttribute("date", date);
    request.setAttribute("category_id", categoryId);
    request.setAttribute("from_number", fromNumber.getText());
    request.setAttribute("to_number", toNumber.getText());
    Document doc = getDocument(request);
    // The list and count change only when the status check passes. On failure the earlier results
    // stay on screen.
    if(ClientUtils.checkStatus(this, doc)) {
      ClientUtils.buildList(result, XMLUtils.getElement(doc, "list"));
      countLabel.setText(String.valueOf(result.getModel().getSize()));
    }
  }
  
  public void setDate(Calendar date) {
    this.date.setDateCalendar(date);
  }
  
  public Calendar getDate() {
    return date.getDateCalendar();
  }
  
  /**
   * Returns the id of the selected list entry as given by ClientUtils, not the displayed text.
   */
  public String getNumber() {
    return ClientUtils.getIDFromList(result);
  }
  
  public void setActionListener(ActionListener value) {
    this.actionListener = value;
  }
  
  /**
   * Validation runs only for OK. Cancel is passed on at once even if no date or number is chosen.
   */
  private void stopSelect(boolean ok) {
    if(ok) {
      // The date field can be cleared after its default was set, so it is checked again here.
      if(date.getDateCalendar() == null) {
        JOptionPane.showMessageDialog(this, "Не указана дата", "Ошибка", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // getSelectedIndex is -1 when nothing is selected, so OK is refused until the user picks a
      // number.
      if(result.getSelectedIndex() < 0) {
        JOptionPane.showMessageDialog(this, "Не выбран номер", "Ошибка", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // The event's source is this panel and its id is 0, so the listener can call getNumber and
      // getDate on it.
      actionListener.actionPerformed(new ActionEvent(this, 0, "ok"));
    } else {
      actionListener.actionPerformed(new ActionEvent(this, 0, "cancel"));
    }
  }
}
