/*
 * Adds an installed_modules element under the response root, with one item per module that
 * ScanUtils finds on the current connection. Each item copies the module's name, version, build
 * and packet name into attributes.
 */
package seltevo.billing.server.installer.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.installer.ScanUtils;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetInstalledModules extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element installedModules = createElement( rootNode, "installed_modules" );

        for( ScanUtils.ModuleInfo mi : new ScanUtils( con ).getModulesInfo( null ) )
        {
            Element item = createElement( installedModules, "item" );
            item.setAttribute( "name", mi.name );
            item.setAttribute( "version", mi.version );
            item.setAttribute( "build", mi.build );
            // The packet name is written under the attribute module_name, so the attribute and the
            // field it comes from have different names.
            item.setAttribute( "module_name", mi.packetName );
        }
    }
}
