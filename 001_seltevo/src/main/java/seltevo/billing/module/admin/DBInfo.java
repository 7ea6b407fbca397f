/*
 * Holds the settings of one billing server connection: key, title, URL, optional proxy host and
 * port, and login and password. It also stores DOM nodes for a menu bar, tool bar and params, plus
 * a look-and-feel name, time zone and plugin names. The TransferData link is built lazily from the
 * URL and login by getTransferData, rebuilt by setConnected(true) and dropped by
 * setConnected(false). setProxy copies the proxy fields into JVM-wide system properties, so its
 * effect reaches the whole process and not just this object.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.TransferData;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBInfo
{
  // информация о сервисе
  private String dbServerKey = null;
  private String dbServerTitle = null;
  private String dbServerURL = null;
  private String dbServerProxyHost = null;
  private String dbServerProxyPort = null;

  private String dbServerLogin = null;
  private String dbServerPassword = null;

  private String laf = null; // selected look'n'feel
  /**
   * Null until first requested or after setConnected(false); createTD builds it from dbServerURL
   * and the login pair.
   */
  private TransferData TD = null; // интерфейс для связи с БД
  private Node menuBarNode = null;
  private Node toolBarNode = null;
  private Node paramsNode = null;
  private TimeZone timeZone = null;
  private Set<String> serverPluginSet = null;
  private boolean localItem = false;
  private boolean safe = false;
  private String firmTitle;
  private String user;

  // конструктор по умолчанию
  public DBInfo()
  {
    // конструктор пустышка
  }

  // конструктор копирования
  public DBInfo(DBInfo copy)
  {
    // This is a shallow copy: TD, the three DOM nodes, the plugin set and the time zone are shared
    // by reference, so a change made through one object's set or nodes shows in the other.
    this.dbServerKey = copy.dbServerKey;
    this.dbServerTitle = copy.dbServerTitle;
    this.dbServerURL = copy.dbServerURL;
    this.dbServerProxyHost = copy.dbServerProxyHost;
    this.dbServerProxyPort = copy.dbServerProxyPort;
    this.dbServerLogin = copy.dbServerLogin;
    this.dbServerPassword = copy.dbServerPassword;
    this.TD = copy.TD;
    this.menuBarNode = copy.menuBarNode;
    this.toolBarNode = copy.toolBarNode;
    this.paramsNode = copy.paramsNode;
    this.laf = copy.laf;
    this.localItem = copy.localItem;
    this.safe = copy.safe;
    this.serverPluginSet = copy.serverPluginSet;
    this.timeZone = copy.timeZone;
    this.firmTitle = copy.firmTitle;
    this.user = copy.user;
  }

  public TransferData getTransferData()
  {
    // If createTD hits an exception before the object is built, for example with a null or
    // unparsable URL, TD stays null and null is returned rather than an exception.
    if (TD == null)
    {
      createTD();
    }

    return TD;
  }

  public void setProxy()
  {
    // Reset first so that a profile without a proxy turns proxySet off even if an earlier call
    // turned it on; proxyHost and proxyPort from that earlier call stay in place.
    System.getProperties().setProperty("proxySet", "false");
    // Host and port must both be non-null and non-blank after trimming, but the untrimmed strings
    // are the ones stored.
    if (dbServerProxyHost != null && dbServerProxyHost.trim().length() > 0 && dbServerProxyPort != null && dbServerProxyPort.trim().length() > 0)
    {
      System.getProperties().put("proxySet", "true");
      System.getProperties().put("proxyHost", dbServerProxyHost);
      System.getProperties().put("proxyPort", dbServerProxyPort);
    }
  }

  public void setConnected(boolean connected)
  {
    // With true, a new TransferData is always built, replacing any existing one; with false, it is
    // cleared so the next getTransferData call builds it again.
    if (connected)
      createTD();
    else
      TD = null;
  }

  private void createTD()
  {
    try
    {
      // Exceptions are swallowed: if the URL constructor throws, TD keeps its previous value, and
      // if setUser throws, TD already holds the new object.
      TD = new TransferData(new URL(dbServerURL));
      TD.setUser(dbServerLogin, dbServerPassword);
    }
    catch (Exception ex)
    { //ignore
    }
  }

  public String getDBServerTitle()
  {
    return dbServerTitle;
  }

  public String getDBServerURL()
  {
    return dbServerURL;
  }

  public void setMenuBarNode(Node menuBarNode)
  {
    this.menuBarNode = menuBarNode;
  }

  public Node getMenuBarNode()
  {
    return menuBarNode;
  }

  public void setToolBarNode(Node toolBarNode)
  {
    this.toolBarNode = toolBarNode;
  }

  public Node getToolBarNode()
  {
    return toolBarNode;
  }

  public Node getParamsNode()
  {
    return paramsNode;
  }

  public void setParamsNode(Node paramsNode)
  {
    this.paramsNode = paramsNode;
  }

  public void setLookAndFeel(String lookAndFeel)
  {
    laf = lookAndFeel;
  }

  public String getLookAndFeel()
  {
    return laf;
  }

  public String toString()
  {
    // Falls back to "-" when no title is set, so the result is never null.
    return (dbServerTitle != null) ? dbServerTitle : "-";
  }

  public void setDbServerProxyHost(String dbServerProxyHost)
  {
    this.dbServerProxyHost = dbServerProxyHost;
  }

  public void setDbServerProxyPort(String dbServerProxyPort)
  {
    this.dbServerProxyPort = dbServerProxyPort;
  }

  public void setDbServerTitle(String dbServerTitle)
  {
    this.dbServerTitle = dbServerTitle;
  }

  public void setDbServerURL(String dbServerURL)
  {
    this.dbServerURL = dbServerURL;
  }

  public String getDbServerLogin()
  {
    return dbServerLogin;
  }

  public void setDbServerLogin(String dbServerLogin)
  {
    this.dbServerLogin = dbServerLogin;
  }

  public String getDbServerPassword()
  {
    return dbServerPassword;
  }

  public void setDbServerPassword(String dbServerPassword)
  {
    this.dbServerPassword = dbServerPassword;
  }

  public String getDbServerTitle()
  {
    return dbServerTitle;
  }

  public String getDbServerURL()
  {
    return dbServerURL;
  }

  public String getDbServerProxyHost()
  {
    return dbServerProxyHost;
  }

  public String getDbServerProxyPort()
  {
    return dbServerProxyPort;
  }

  public String getDbServerKey()
  {
    return dbServerKey;
  }

  public void setDbServerKey(String dbServerKey)
  {
    this.dbServerKey = dbServerKey;
  }

  public boolean isLocalItem()
  {
    return localItem;
  }

  public void setLocalItem(boolean localItem)
  {
    this.localItem = localItem;
  }

  public Set<String> getServerPluginSet()
  {
    return serverPluginSet;
  }

  public void setServerPluginSet(Set<String> serverPluginList)
  {
    this.serverPluginSet = serverPluginList;
  }

  public Map<String, String> getParamsMap()
  {
    Map<String, String> map = new HashMap<String, String>();
    Element paramElement = (Element) paramsNode;
    // A null node, or one with no children, yields a new empty map.
    if (paramsNode == null || !paramsNode.hasChildNodes())
      return map;

    // Matches param elements at any depth below the node, not just its direct children.
    NodeList list = paramElement.getElementsByTagName("param");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element element = (Element) list.item(i);
      // Each key gets a "dbinfo." prefix, so <param key="rate" value="5"/> becomes "dbinfo.rate"
      // -> "5"; for a repeated key, the later element in document order wins.
      map.put("dbinfo." + element.getAttribute("key"), element.getAttribute("value"));
    }
    return map;
  }

  public boolean isSafe()
  {
    return safe;
  }

  public void setSafe(boolean safe)
  {
    this.safe = safe;
  }

  public String getFirmTitle() {
    return firmTitle;
  }

  public void setFirmTitle(String firmTitle) {
    this.firmTitle = firmTitle;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public TimeZone getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone)
  {
    this.timeZone = timeZone;
  }

}
