/*
 * Lists every installed module of type plugin as a "row" element under table/data, with attributes
 * f0 to f4.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение списка установленных плагинов.
 */
public class ActionGetPlugins
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element table_e = createElement( rootNode, "table" );
        Element data_e = createElement( table_e, "data" );

        String query = "SELECT t1.id, t1.title, t1.name, t1.version, t1.enabled FROM installed_modules as t1 WHERE type='plugin'";
        PreparedStatement ps = con.prepareStatement( query );
        try
        {
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element row_e = createElement( data_e, "row" );
                // The attribute order differs from the select list: f0 is the id, f1 the title, f2
                // the version, f3 the enabled state and f4 the name.
                row_e.setAttribute( "f0", rs.getString( 1 ) );
                row_e.setAttribute( "f1", rs.getString( 2 ) );
                row_e.setAttribute( "f2", rs.getString( 4 ) );
                // The enabled column is read as text; "1" becomes "включен" (on) and anything else
                // becomes "выключен" (off).
                row_e.setAttribute( "f3", rs.getString( 5 ).equals( "1" ) ? "включен" : "выключен" );
                row_e.setAttribute( "f4", rs.getString( 3 ) );
            }
            rs.close();
        }
        finally
        {
            // The finally block closes the statement even if reading the results throws.
            ps.close();
        }
    }
}
