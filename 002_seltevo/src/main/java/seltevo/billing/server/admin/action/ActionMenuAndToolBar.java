/*
 * Builds the description the admin client needs at startup and writes it into rootNode. It records
 * the server time zone, the firm title with the session user, and each "client.gui." setup value
 * as a param element. It then adds a menu bar and a toolbar read from XML resources. The menu bar
 * also gets items from plugin extensions and one item per module in place of the modules and
 * reports placeholders. Menus and items the user's access map marks as hidden are then removed.
 * menuBar and toolBar each print and swallow their own exceptions, so the response is still sent
 * without the part that failed.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.admin.bgsecure.bean.RestrictionMap;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.util.FileUtils;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;

/**
 * загрузка описания меню и к нему может быть добавлено меню полученное от плагинов
 */
public class ActionMenuAndToolBar extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // The ID comes from the server JVM's default time zone, not from any user setting.
        rootNode.setAttribute("timeZone", TimeZone.getDefault().getID());
        String firmTitle = FileUtils.getFileUtils().getFirmTitle();
        // The user attribute is written only when a firm title is present, so without a firm title
        // the client gets neither attribute.
        if (firmTitle != null) {
            rootNode.setAttribute("firmTitle", firmTitle);
            rootNode.setAttribute("user", (String) request.getSession().getAttribute("user"));
        }

        Element params = createElement(rootNode, "params");
        // Each key returned under the "client.gui." prefix becomes one param element holding its
        // key and value.
        Map<String, String> paramMap = setup.getHashValuesWithPrefix("client.gui.");
        for (String key : paramMap.keySet()) {
            Element param = createElement(params, "param");
            param.setAttribute("key", key);
            param.setAttribute("value", paramMap.get(key));
        }

        // The menu bar is appended to rootNode before the toolbar, so the response always lists
        // them in that order.
        menuBar();

        toolBar();

    }

    private void menuBar() throws SQLException {
        DocumentBuilder docBuilder = null;
        try {
            // The access map is loaded first but is applied only at the end, after plugin and
            // module items have been merged in.
            MenuRestrictManager msm = new MenuRestrictManager(con);
            RestrictionMap menuAccessMap = msm.getMenuAccessListForUser(userID);

            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            docBuilder = dFactory.newDocumentBuilder();
            // The path comes from setup key file.menu, with /data/menu.xml as the default, and is
            // looked up as a classpath resource through this class.
            URL url = ActionMenuAndToolBar.class.getResource(setup.get("file.menu", "/data/menu.xml"));
            Document doc = docBuilder.parse(url.toString());
            Element menuBar = doc.getDocumentElement();
            NodeList menulist = menuBar.getElementsByTagName("menu");

            // Indexes the menus already in the file by id, so a plugin item whose menu id matches
            // joins that menu instead of creating a copy.
            Map<String, Element> idElementMenu = new HashMap<String, Element>();
            for (int i = 0; i < menulist.getLength(); i++) {
                Element menu = (Element) menulist.item(i);
                String id = menu.getAttribute("id");
                if (id != null)
                    idElementMenu.put(id, menu);
            }

            // The counter numbers only items placed in the menu with id "plugin", starting at 1
            // and continuing across all plugins. It is reset to 1 later for modules.
            int i = 1;
            // Takes every extension registered for the point named by this class's canonical name.
            for (BGPlugInElement extension : BGPluginManagerServer.getManager_2().extensionListForPoint(ActionMenuAndToolBar.class.getCanonicalName())) {
                // Each extension has its own try block. A failing plugin is printed and skipped,
                // but items it appended before the failure stay in the menu.
                try {
                    Element extensionElement = extension.getElement();

                    BGPluginServer plugin = (BGPluginServer) extension.getPlugin();

                    NodeList menuList = extensionElement.getElementsByTagName("menu");

                    for (int index1 = 0; index1 < menuList.getLength(); index1++) {
                        Element menuElement = (Element) menuList.item(index1);
                        String menuId = menuElement.getAttribute("id");
                        // The title attributes hold resource keys that the owning plugin
                        // translates.
                        String menuTitle = plugin.getResourceString(menuElement.getAttribute("title"));

                        NodeList menuItemList = menuElement.getElementsByTagName("menuItem");
                        for (int index2 = 0; index2 < menuItemList.getLength(); index2++) {
                            Element menuItemElement = (Element) menuItemList.item(index2);
                            String menuItemClassName = menuItemElement.getAttribute("className");
                            String menuItemTitle = plugin.getResourceString(menuItemElement.getAttribute("title"));

                            // версия с простановкой порядковых номеров для модулей и плагинов
                            if (!idElementMenu.containsKey(menuId)) {
                                // The menu is created only when its first item arrives, so a
                                // plugin menu with no menuItem children adds nothing. It is
                                // appended at the end of the bar and registered so later items and
                                // plugins reuse it.
                                Element menu = doc.createElement("menu");
                                menu.setAttribute("id", menuId);
                                menu.setAttribute("title", menuTitle);
                                menuBar.appendChild(menu);
                                idElementMenu.put(menuId, menu);
                            }

                            Element menuItem = doc.createElement("menuItem");
                            menuItem.setAttribute("id", menuItemElement.getAttribute("id"));
                            menuItem.setAttribute("title", menuItemTitle);
                            // Example: if two plugins each add one item titled A and B to
                            // "plugin", they get the names "1. A" and "2. B".
                            if ("plugin".equals(menuId))
                                menuItem.setAttribute("name", (i++) + ". " + menuItemTitle);
                            menuItem.setAttribute("className", menuItemClassName);
                            idElementMenu.get(menuId).appendChild(menuItem);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The modules and reports elements in the file are placeholders marking where module
            // items go. Only the first of each is used, and either may be absent.
            NodeList modulesList = menuBar.getElementsByTagName("modules");
            Element modules = modulesList != null && modulesList.getLength() > 0 ? (Element) modulesList.item(0) : null;

            NodeList reportsList = menuBar.getElementsByTagName("reports");
            Element reports = reportsList != null && reportsList.getLength() > 0 ? (Element) reportsList.item(0) : null;

            i = 1;
            ModuleAndServiceManager moduleAndServiceManager = new ModuleAndServiceManager(con);
            // Each returned module gets a config item at the modules placeholder and a report item
            // at the reports placeholder.
            for (BGModule bgModule : moduleAndServiceManager.getModules(null)) {
                Element menuItem = doc.createElement("menuItem");
                menuItem.setAttribute("id", String.valueOf(bgModule.getId()));
                menuItem.setAttribute("mid", String.valueOf(bgModule.getId()));
                menuItem.setAttribute("title", bgModule.getTitle());
                // Example: the third module, titled Inet, gets the name "3. Inet".
                menuItem.setAttribute("name", (i++) + ". " + bgModule.getTitle());

                String packageClient = bgModule.getBaseModule().getPackageClient();

                if (modules != null) {
                    menuItem.setAttribute("className", packageClient + ".ActionServiceConfig");
                    // Each item is inserted just before the placeholder, so modules keep their
                    // returned order at the placeholder's position.
                    modules.getParentNode().insertBefore(menuItem, modules);
                }
                if (reports != null) {
                    // The deep clone keeps the same id, mid, title and name, and only the class
                    // name changes to the report action.
                    Element menuItemReport = (Element) menuItem.cloneNode(true);
                    menuItemReport.setAttribute("className", packageClient + ".ActionServiceReport");
                    reports.getParentNode().insertBefore(menuItemReport, reports);
                }
            }

            // The placeholders can be removed only after the loop, because every insertBefore uses
            // them as anchors.
            if (modules != null)
                modules.getParentNode().removeChild(modules);

            if (reports != null)
                reports.getParentNode().removeChild(reports);

            // Filtering runs after the merge, so plugin and module items are also checked against
            // the access map.
            NodeList menuList = menuBar.getElementsByTagName("menu");
            for (int m = 0; m < menuList.getLength(); m++) {
                Element menu = (Element) menuList.item(m);
                String id = menu.getAttribute("id");
                if (id != null) {
                    // A menu id that maps to true hides the whole menu. A missing entry or false
                    // keeps the menu and goes on to check its items.
                    Boolean hide = menuAccessMap.get(id);
                    if (hide != null && hide) {
                        menu.getParentNode().removeChild(menu);
                        // getElementsByTagName returns a live list, so removing a menu shifts the
                        // next one into this index. Stepping back makes sure it is still visited.
                        m--;
                    } else {
                        NodeList menuItemList = menu.getElementsByTagName("menuItem");
                        for (int j = 0; j < menuItemList.getLength(); j++) {
                            Element menuItem = (Element) menuItemList.item(j);
                            String itemId = menuItem.getAttribute("id");
                            if (itemId != null) {
                                // Item access keys join the menu id and item id with a dot, for
                                // example "reports.4" for module 4 in the reports menu.
                                hide = menuAccessMap.get(id + "." + itemId);
                                if (hide != null && hide) {
                                    menuItem.getParentNode().removeChild(menuItem);
                                    j--;
                                }
                            }
                        }
                    }
                }
            }

            // The parsed menu belongs to a separate document, so it must be imported into the
            // response document before it can be appended.
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(menuBar, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void toolBar() throws SQLException {
        DocumentBuilder docBuilder = null;
        try {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            docBuilder = dFactory.newDocumentBuilder();

            // The path comes from setup key file.toolbar, with /data/toolbar.xml as the default.
            // The toolbar is copied unchanged, with no plugin merging and no access filtering.
            URL url = ActionMenuAndToolBar.class.getResource(setup.get("file.toolbar", "/data/toolbar.xml"));
            Document doc = docBuilder.parse(url.toString());
            Element toolBar = doc.getDocumentElement();

            rootNode.appendChild(rootNode.getOwnerDocument().importNode(toolBar, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
