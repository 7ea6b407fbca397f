/*
 * Admin-side action base that adds two helpers to seltevo.billing.server.ActionBase, both working
 * on the inherited connection con. getModulesActions writes the catalogue of permission actions
 * into rootNode as module/item elements and marks the ones in the given list. moveParam reorders
 * contract parameters by swapping sort values with the nearest neighbour.
 */
package seltevo.billing.server.admin.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{

    protected void getModulesActions( List<String> selectedActions )
        throws SQLException
    {
        String query = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String lastModule = "";
        Element rowElem = null;

        // Type 2 actions belong to installed modules, and ordering by module name keeps each
        // module's rows together so that one module element can collect them.
        query = "SELECT t1.title, t1.name, t2.id, t2.description FROM installed_modules AS t1, user_module_action AS t2 WHERE t1.name=t2.module AND t2.type=2" + " ORDER BY t1.name";

        ps = con.prepareStatement( query );
        rs = ps.executeQuery();
        while ( rs.next() )
        {
            // A new module element starts only when the title changes; rowElem carries over
            // between rows, so each item lands under the latest module.
            if ( !lastModule.equals( rs.getString( 1 ) ) )
            {
                lastModule = rs.getString( 1 );
                rowElem = createElement( rootNode, "module" );

                rowElem.setAttribute( "title", rs.getString( 1 ) );
                rowElem.setAttribute( "name", rs.getString( 2 ) );
            }

            Element childElem = createElement( rowElem, "item" );
            String actionID = rs.getString( 3 );
            childElem.setAttribute( "id", actionID );
            childElem.setAttribute( "title", rs.getString( 4 ) );

            // An item counts as selected only when its id string, as read from the column, is in
            // the list.
            if ( selectedActions.contains( actionID ) )
            {
                childElem.setAttribute( "selected", "1" );
            }
        }
        // Under JDBC, closing the statement also closes its open result set.
        ps.close();

        // All type 1 actions go into one fixed "kernel" group, appended after every module group.
        query = "SELECT id, description FROM user_module_action WHERE type=1";

        ps = con.prepareStatement( query );
        rs = ps.executeQuery();

        rowElem = createElement( rootNode, "module" );
        rowElem.setAttribute( "name", "kernel" );
        rowElem.setAttribute( "title", "Основной модуль" );
        while ( rs.next() )
        {
            Element childElem = createElement( rowElem, "item" );
            String actionID = rs.getString( 1 );
            childElem.setAttribute( "id", actionID );
            childElem.setAttribute( "title", rs.getString( 2 ) );

            if ( selectedActions.contains( actionID ) )
            {
                childElem.setAttribute( "selected", "1" );
            }
        }
        ps.close();
    }

    /**
     * Изменяет позицию параметра контракта.
     * 
     * @param id
     *            : параметр, который меняет позицию. Параметр, с которым меняет позицию, определяется по порядку сортировки.
     * @param type
     *            : 1 - опускание, иначе - поднятие
     * @throws SQLException
     */
    protected void moveParam( int id, int type )
        throws SQLException
    {
        final int id1 = id;
        int id2 = 0;
        int s1 = 0;
        int s2 = 0;
        String query = "";
        PreparedStatement ps = null;
        ResultSet rs = null;

        // известная часть
        query = "SELECT sort FROM contract_parameters_pref WHERE id=?";
        ps = con.prepareStatement( query );
        ps.setInt( 1, id );
        rs = ps.executeQuery();
        // If id is not found, s1 stays 0 and the neighbour is looked up relative to 0.
        if ( rs.next() )
            s1 = rs.getInt( 1 );
        ps.close();

        // неизвестная часть
        if ( type == 1 )
        {
            // The comparison is strict, so rows with an equal sort value are skipped and never
            // swapped.
            query = "SELECT id, sort FROM contract_parameters_pref WHERE sort>? AND id!=? ORDER BY sort LIMIT 1";
            ps = con.prepareStatement( query );
        }
        else
        {
            query = "SELECT id, sort FROM contract_parameters_pref WHERE sort<? AND id!=? ORDER  BY sort DESC LIMIT 1";
            ps = con.prepareStatement( query );
        }
        ps.setInt( 1, s1 );
        ps.setInt( 2, id );
        rs = ps.executeQuery();
        if ( rs.next() )
        {
            id2 = rs.getInt( 1 );
            s2 = rs.getInt( 2 );
        }
        rs.close();
        ps.close();

        // With no neighbour, id2 stays 0 and nothing changes; a neighbour whose sort is 0 is also
        // left alone.
        if ( id2 != 0 && s2 != 0 )
        {
            // For example, moving id 7 (sort 20) with type 1 finds id 9 (sort 30); id 7 then gets
            // 30 and id 9 gets 20.
            query = "UPDATE contract_parameters_pref SET sort=? WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, s2 );
            ps.setInt( 2, id1 );
            ps.executeUpdate();
            // The same statement is rebound for the second half of the swap.
            ps.setInt( 1, s1 );
            ps.setInt( 2, id2 );
            ps.executeUpdate();
            ps.close();
        }
    }

}
