/*
 * Adds billing modules to a set of contracts, or removes them. setData fetches the module list
 * from the service module on every call and fills a checkable list with one unchecked row per
 * module. doItemOperation turns the add/delete radio choice into the request type and sends the
 * ids of the checked rows together with the contract ids.
 */
package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Добавление модулей договорам
 */
public class AddModule extends ContractGroupOperation.ContractGroupOperationItem {

    private BGControlPanelListSelect modules = new BGControlPanelListSelect();
    
    private JRadioButton add = new JRadioButton("Добавить", true);
    private JRadioButton del = new JRadioButton("Удалить", false);
    
    private JPanel panel = new JPanel( new GridBagLayout() );
    
    public AddModule() {
        super(new GridBagLayout());
    }
    
    @Override
    protected void jbInit() {
        // add and del go into a grid-bag JPanel, one per constraint row.
        panel.add( add, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0) );
        panel.add( del, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0) );
        
        // The border and the 180 by 200 size go on the list control itself, since it is added
        // directly without a wrapping panel.
        modules.setBorder( new BGTitleBorder( " Модули " ) );
        modules.setMinimumSize( new Dimension( 180, 200 ) );
        modules.setPreferredSize( new Dimension( 180, 200 ) );
  
        add( panel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0) );
        add( modules, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0) );
        
        // Grouping the two buttons makes the choice exclusive; add is preselected, so a type is
        // set for the request.
        ButtonGroup group = new ButtonGroup();
        group.add( add );
        group.add( del );
        
    }

    @Override
    protected void setData()
    {
       getModules();
    }
    
    @Override
    protected boolean doItemOperation( String cids )
    {
        Request req = new Request();
        req.setModule( "contract" );
        req.setAction( "ContractGroupOperation" );

        if( add.isSelected() )
            req.setAttribute( "type", "addModules" );
        if( del.isSelected() )
            req.setAttribute( "type", "deleteModules" );
            
        req.setAttribute( "cids", cids );
        
        // Ids of checked rows are collected in list order and sent comma-joined under mids; an
        // empty selection is not caught here and the request still goes out.
        List<String> moduleList = new ArrayList<String>();
        DefaultListModel model = (DefaultListModel) modules.getList().getModel();
        
        for( int i = 0; i < model.getSize(); i++ )
        {
            ListItem item = (ListItem) model.elementAt( i );
            if( item.isSelected() )
                moduleList.add( item.getAttribute( "id" ) + "" );
        }
        req.setAttribute( "mids", Utils.toString( moduleList ) );
  
        // True only when the reply passes checkStatus.
        return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
    }
    
    @Override
    protected String getOperationTitle()
    {
        return "Добавление(Удаление) модулей";
    }
    
    private void getModules()
    {
        Request req = new Request();
        req.setModule( "service" );
        req.setAction( "GetModules" );
        
        // There is no caching; every setData call repeats this request.
        Document doc = TransferManager.getDocument( req );
        
        // The request has already been made before this guard, so a missing list still costs a
        // round trip.
        if( modules.getList() == null )
            return;
        
        DefaultListModel model = new DefaultListModel();
        
        // Every element under //table/data is one module row: f1 is its display name and f0 its
        // id, stored as the id attribute that doItemOperation reads back.
        for( Element item : XMLUtils.selectElements( doc, "//table/data/*" ) )
        {
            String item_name = XMLUtils.getAttribute( item, "f1", null );
            String mid = XMLUtils.getAttribute( item, "f0", null );
            
            ListItem li = new ListItem( item_name, false );
            li.setAttribute("id", mid );
            model.addElement( li );
        }
        // Replacing the model drops any checks made before.
        modules.getList().setModel( model );
    }
}
