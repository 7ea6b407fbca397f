/*
 * Assigns a chosen comment template to a set of contracts. setData fills the combo from the
 * template directory. getTemlate requests that directory from the admin module once and then keeps
 * it in the inherited elements map under the template key. doItemOperation sends the selected
 * template with the contract ids as an addContractTemplateComment request.
 */
package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Установка шаблона комментария договору
 */
public class AddContractTemplateComment extends ContractGroupOperation.ContractGroupOperationItem
{
    private BGComboBox template = new BGComboBox();
    
    public AddContractTemplateComment() {
        super( new GridBagLayout() );
    }

    @Override
    protected void jbInit() {
        add( new JLabel( "Шаблоны:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        add( template, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0 , 0) );
    }

    @Override
    protected void setData() {
        // Each call installs a fresh model built from the cached directory.
        template.setModel( setModel() );
    }
    
    private Element getTemlate(){
        // A cached element skips the request; a reply that fails checkStatus is not stored and
        // yields null, so the next call asks the server again.
        Element result = elements.get("template");
        
        if( result == null )
        {
            Request req = new Request();
            req.setModule( "admin" );
            req.setAction( "ListDirectory" );
            req.setAttribute( "mode", "17" );
            
            Document doc = TransferManager.getDocument( req );
            
            if( ClientUtils.checkStatus( doc ) )
            {
                // Only the data element is cached; its children are the template rows.
                result = XMLUtils.selectElement( doc, "//table/data" );
                elements.put( "template", result );
            }            
        }
        return result;
    }

    /**
     * Установка шаблонов
     * @return {@link DefaultComboBoxModel} с информацией о шаблоне
     */
    private DefaultComboBoxModel setModel()
    {
        Node node = getTemlate();
        
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        if( node != null && node.hasChildNodes() ) 
        {
            NodeList list = node.getChildNodes();

            for( int i = 0; i < list.getLength(); i++ )
            {
                Node item = list.item( i );
                
                // Each child is cast to Element; f0 becomes the item id and f1 its title.
                String item_id = XMLUtils.getAttribute( (Element) item, "f0" );
                String item_title = XMLUtils.getAttribute( (Element) item, "f1" );
                
                // A row is skipped only when both attributes are absent, so an item may carry a
                // null id or a null title.
                if( item_id != null || item_title != null )
                {
                    ComboBoxItem comboBoxItem = new ComboBoxItem( item_id, item_title );
                    model.addElement( comboBoxItem );
                }
            }
            // Both paths return the same model; with no data element or no rows it stays empty.
            return model;
        }
        return model;
    }

    @Override
    protected boolean doItemOperation( String cids ) {
        // With an empty combo, item is null and the operation is refused.
        ComboBoxItem item = (ComboBoxItem) template.getSelectedItem();
        if( item == null )
        {
            return false;
        }
        
        Request req = new Request();
        req.setModule( "contract" );
        req.setAction( "ContractGroupOperation" );
        req.setAttribute( "cids", cids );
        // Sends the object of the selected item, which setModel built with the f0 id as its first
        // argument.
        req.setAttribute( "templateId", item.getObject() );
        req.setAttribute( "type", "addContractTemplateComment" );
        return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
    }

    @Override
    protected String getOperationTitle() {
        return "Установка шаблона комментария договору";
    }
}
