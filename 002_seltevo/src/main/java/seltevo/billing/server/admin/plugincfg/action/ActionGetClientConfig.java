/*
 * Reads the config text of every installed plugin and returns each "key=value" line whose key
 * starts with "client." as an "item" element. Each item carries the plugin name in its "id"
 * attribute, plus the key and the value.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Получение клиентских параметров (ключи с префиксом "client.") из конфигураций плагинов.
 */
public class ActionGetClientConfig
    extends ActionBase
{
    private static final String CLIENT_CONFIG_ITEM_PREFIX = "client.";

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element config_e = createElement( rootNode, "config" );

        String query = "SELECT im.name, pc.config FROM plugin_config as pc, installed_modules as im WHERE pc.pid=im.id AND im.type='plugin'";
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            // Lines are split on \n only; trim then removes any trailing \r, and empty lines and
            // lines starting with # are skipped.
            StringTokenizer st = new StringTokenizer( rs.getString( 2 ), "\n" );

            while( st.hasMoreTokens() )
            {
                String token = st.nextToken().trim();
                if( token.isEmpty() || token.startsWith( "#" ) )
                {
                    continue;
                }

                // The split is at the first "=", so the value may itself contain "=". Only the
                // whole line is trimmed, so "client.a = b" gives the key "client.a " and the value
                // " b".
                int ipos = token.indexOf( "=" );
                if( ipos == -1 )
                {
                    continue;
                }

                String k = token.substring( 0, ipos );
                if( !k.startsWith( CLIENT_CONFIG_ITEM_PREFIX ) )
                {
                    continue;
                }

                String v = token.substring( ipos + 1 );
                Element item_e = createElement( config_e, "item" );
                item_e.setAttribute( "id", rs.getString( 1 ) );
                item_e.setAttribute( "key", k );
                item_e.setAttribute( "value", v );
            }
        }
        rs.close();
        ps.close();
    }
}
