/*
 * Loads a read-only directory of cost maps for one module instance. It sends the base.phone module
 * a CostMap request and turns each returned item element into a DirectoryItem carrying its title
 * and numeric id. addValue returns -1 and removeValue does nothing.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.directory.DefaultDirectory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class CostMapDirectory
    extends DefaultDirectory
{

    @Override
    protected void loadDir( int mid )
    {
        Request req = new Request();
        req.setModule( "base.phone" );
        req.setModuleID( mid );
        req.setAction( "CostMap" );

        // If getDoc yields null, the method returns before touching items, so the directory keeps
        // whatever it already held.
        Document doc = getDoc( req );
        if( doc == null )
            return;

        for( Element e : XMLUtils.selectElements(
            doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']/data/item" ) )
        {
            DirectoryItem di = new DirectoryItem();
            di.setTitle( e.getAttribute( "title" ) );
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric id
            // attribute, which stops the loop.
            di.setCode( Integer.parseInt( e.getAttribute( "id" ) ) );

            items.add( di );
        }
    }

    @Override
    public int addValue( String title )
    {
        return -1;
    }

    @Override
    public void removeValue( int id )
    {
    }
}
