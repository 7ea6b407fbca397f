/*
 * Wraps one parameter XML element as a table row. The constructor reads the title, type pt, id
 * pid, value and history icon path from its attributes. toString returns the title, which is what
 * a cell holding this object displays.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.table.IconButton;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class ContractParameterTableRow
{
  private Element el;
  private int pt;
  private int pid;
  private String title;
  private Object value;
  private IconButton iconButton;

  /**
   * -1 is passed as the fallback for pt and pid to Utils.parseInt. pt is parsed before setValue,
   * because setValue branches on it.
   */
  public ContractParameterTableRow(Element el)
  {
    this.pt = -1;

    this.pid = -1;

    this.el = el;

    this.title = el.getAttribute("title");
    this.pt = Utils.parseInt(el.getAttribute("pt"), this.pt);

    this.pid = Utils.parseInt(el.getAttribute("pid"), this.pid);
    setValue(el.getAttribute("value"));

    setHistoryValue(el.getAttribute("history"));
  }
  private void setValue(String stringRef) {
    // For type 5, only the exact string "1" gives true; any other text, including an empty one,
    // gives false.
    if (this.pt == 5) {
      this.value = (stringRef.equals("1") ? new Boolean(true) : new Boolean(false));
    }
    else
      this.value = stringRef;
  }

  public Object getValue()
  {
    return this.value;
  }

  private void setHistoryValue(String iconPath) {
    this.iconButton = new IconButton(ClientUtils.getIcon(iconPath));
  }

  public Object getHistoryValue() {
    return this.iconButton;
  }

  public String toString()
  {
    return this.title;
  }

  public Element getElement()
  {
    return this.el;
  }

  public int getParameterType() {
    return this.pt;
  }

  public int getParameterID() {
    return this.pid;
  }
}
