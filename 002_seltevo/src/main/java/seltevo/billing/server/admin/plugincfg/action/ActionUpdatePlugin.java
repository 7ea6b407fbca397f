/*
 * Saves a plugin's config text, then brings the running plugin set in line with the requested
 * enabled state. A loaded plugin gets the config callback when enabled, or is destroyed and marked
 * disabled when not. A plugin that is not loaded is marked enabled, loaded by re-initialising the
 * manager and sent its init call. Disabling a plugin that is not loaded only saves the config.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnUpdateConfig;

/**
 * Действие изменения данных плагина (параметры настройки плагина, признак его активности).
 */
public class ActionUpdatePlugin
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        Boolean enabled = getBooleanParameter( "enabled" );
        String config = getParameter( "config" );

        // id and enabled are required; config is not checked.
        if( id == -1 || enabled == null )
        {
            throw new BGIllegalArgumentException();
        }

        String query = "UPDATE plugin_config SET config=? WHERE pid=?";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setString( 1, config );
        ps.setInt( 2, id );
        // Zero affected rows is taken to mean that no config row exists for this plugin, so one is
        // inserted instead.
        if( ps.executeUpdate() == 0 )
        {
            ps.close();

            query = "INSERT INTO plugin_config SET config=?, pid=?";
            ps = con.prepareStatement( query );
            ps.setString( 1, config );
            ps.setInt( 2, id );
            ps.executeUpdate();
        }
        ps.close();

        BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID( id );
        if( plugin != null )
        {
            // Enabling a plugin that is already loaded leaves its installed_modules flag unchanged
            // and only triggers the config callback.
            if( enabled )
            {
                // изменение конфигурации
                OnUpdateConfig p = plugin.getInvokeablePoint( OnUpdateConfig.class );
                if( p != null )
                {
                    p.onUpdateConfig( setup );
                }
            }
            else
            {
                // выключение плагина
                OnDestroyServer p = plugin.getInvokeablePoint( OnDestroyServer.class );
                if( p != null )
                {
                    p.onDestroyServer();
                }

                query = "UPDATE installed_modules SET enabled=? WHERE id=?";
                ps = con.prepareStatement( query );
                ps.setBoolean( 1, false );
                ps.setInt( 2, id );
                ps.executeUpdate();
                ps.close();
            }

            // Both the enable and the disable branch end by re-initialising the manager with the
            // same connection.
            BGPluginManagerServer.getManager().init( con );
        }
        else if( enabled )
        {
            // включение плагина
            query = "UPDATE installed_modules SET enabled=? WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setBoolean( 1, true );
            ps.setInt( 2, id );
            ps.executeUpdate();
            ps.close();

            // The flag is written before init, and the plugin is then looked up by id again; if it
            // is still not found, the action fails with "error enable plugin".
            BGPluginManagerServer.getManager().init( con );

            plugin = BGPluginManagerServer.getManager().getPluginByUID( id );
            if( plugin == null )
            {
                throw new BGException( "error enable plugin" );
            }

            OnInitServer p = plugin.getInvokeablePoint( OnInitServer.class );
            if( p != null )
            {
                p.onInitServer( setup );
            }
        }
    }
}
