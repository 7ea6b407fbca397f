/*
 * Manages client plugins in two maps, one for every plugin whose descriptor was loaded from the
 * classpath and one for the plugins the server has enabled. init must run first to fill the full
 * map, and setPluginsOnServer then rebuilds the enabled map from it. Invocation lookups use the
 * full map for the init and destroy points and the enabled map for every other point. The
 * inherited invokeable-point cache is cleared whenever the enabled set changes, so that it is
 * rebuilt against the new set.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnDestroyClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnInitClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.common.XMLUtils;

public class BGPluginManagerClient extends BGPluginManagerBase {

    /**
     * Every plugin parsed by init, keyed by plugin id, and never cleared here.
     */
    private Map<String, BGPluginClient> all_plugins_map = new HashMap< String, BGPluginClient>();
    /**
     * Plugins enabled by the server, a subset of the full map, and the map returned to callers as
     * it is.
     */
    private Map<String, BGPluginClient> plugins_map = new HashMap< String, BGPluginClient>();

    public void setPluginsOnServer(Iterable<String> plugins) {
        // Locking on the enabled map keeps the clear and refill together for other code that locks
        // on the same map.
        synchronized (plugins_map) {
            plugins_map.clear(); //не трогаем all_plugins_map
            //пересоздадим casheInvokeablePoints
            casheInvokeablePoints.clear();
            
            for (String pluginId: plugins) {
                // Only ids that init already loaded can be enabled; an unknown id triggers a
                // console line and a modal dialog, and the loop goes on to the next id.
                if(all_plugins_map.containsKey(pluginId))
                    enablePlugin(pluginId);
                else {
                    //плагин включен на сервере, но его jar нет в клиенте
                    //нарисуем в консоль
                    System.out.println("WARNING: Внимание! Плагин "+pluginId+ " включен в сервере, но его jar отсутствует в клиенте!");
                    //сообщим в виде диалога
                    JOptionPane.showMessageDialog(null, "WARNING: Внимание! Плагин "+pluginId+ " включен в сервере, но его jar отсутствует в клиенте!");
                }
            }
            
        }
    }

    public void enablePlugin(String pluginId) {
        // The value comes from the full map, so the id should be one that init loaded.
        plugins_map.put(pluginId, all_plugins_map.get(pluginId));
    }

    public void disablePlugin(String pluginId) {
        plugins_map.remove(pluginId);
        //плагин будет удален из casheInvokeablePoints не оптимальным способом
        casheInvokeablePoints.clear();
    }

    public static final BGPluginManagerClient getManager_2() {
        // Lazy creation without locking, storing the instance in the inherited shared field and
        // casting it back to this class.
        if (ourInstance == null) {
            ourInstance = new BGPluginManagerClient();
        }
        return (BGPluginManagerClient) ourInstance;
    }

    public void init() {
        List<URL> plugins = getPlugins();
        for (URL pluginUrl : plugins) {
            InputStream pluginXml = null;
            try {
                // A descriptor that cannot be opened leaves the stream null and is skipped without
                // a message.
                pluginXml = pluginUrl.openStream();
            } catch (Exception e) {
            }
            if (pluginXml != null) {

                BGPluginClient plugin = null;
                try {
                    plugin = new BGPluginClient();
                    plugin.setDocument(XMLUtils.parseDocument(pluginXml));
                    ResourceBundle pluginProps = null;
                    // The bundle name is the plugin id read from the parsed descriptor plus
                    // ".plugin", so the document must be set before this call.
                    pluginProps = ResourceBundle.getBundle(plugin.getId() + ".plugin");
                    plugin.setResourceBundle(pluginProps);
                    if(pluginProps == null)
                        continue; //если не удалось загрузить плагин - пропустим

                    all_plugins_map.put(plugin.getId(), plugin);
                } catch (Exception ex) {
                    System.out.println("Error plugin " + plugin.getId() + " load " + ex);
                } finally {
                    try {
                        // The stream is closed on every path through the try, including the
                        // continue and the exception handler.
                        pluginXml.close();
                    } catch (Exception e) {
                    }
                }

            }

        }
    }

    @Override
    public <T> Collection<BGPluginClient> getPluginsForInvokeablePoints(Class<T> point) {
        //набор плагинов зависит от point
        if (point == OnInitClient.class || point == OnDestroyClient.class) {
            return all_plugins_map.values(); //инициализация
        } else {
            return plugins_map.values();
        }
    }

    @Override
    public BGPluginClient getPlugin(String id) {
        // Lookups by id see only enabled plugins, so a plugin that was loaded but not enabled
        // gives null.
        return plugins_map.get(id);
    }

    @Override
    public Map<String, BGPluginClient> getPluginsMap() {
        return plugins_map;
    }

    public static BGPluginManagerBase getManager() {
        return getManager_2();
    }
}
