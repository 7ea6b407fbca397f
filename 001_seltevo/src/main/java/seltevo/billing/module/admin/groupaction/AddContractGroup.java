/*
 * Lets an operator add a set of contracts to chosen contract groups, or remove them. The group
 * list is fetched once from the admin module and kept in doc. setData and the filter checkbox both
 * rebuild the list from that cached document; the checkbox only changes the filter.
 * doItemOperation reads the checked rows and the add/delete choice, then sends one
 * ContractGroupOperation request for the given contract ids.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Добавить/Удалить договор из группы
 */
public class AddContractGroup extends ContractGroupOperation.ContractGroupOperationItem {

    private BGControlPanelListSelect groups         = new BGControlPanelListSelect();

    private JRadioButton             add            = new JRadioButton( "Добавить", true );
    private JRadioButton             del            = new JRadioButton( "Удалить", false );
    private JCheckBox showOnlyUsing = new JCheckBox( "Только используемые", false);

    /**
     * Cached group-list reply, filled by the first getGroups call and reused afterwards, so
     * toggling the filter does not query the server again.
     */
    private Document                 doc;

    public AddContractGroup() {
        super( new GridBagLayout() );
    }

    @Override
    protected void jbInit() {
        JPanel panel = new JPanel( new GridBagLayout() );
        JPanel groupPanel = new JPanel( new GridBagLayout() );

        panel.add( add, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( del, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        groupPanel.setBorder( new BGTitleBorder( " Группы договоров " ) );
        groupPanel.setMinimumSize( new Dimension( 180, 200 ) );
        groupPanel.setPreferredSize( new Dimension( 180, 200 ) );

        groupPanel.add( showOnlyUsing, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        showOnlyUsing.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // The checked ids must be captured before the rebuild, because getGroups installs
                // a new model whose items all start unchecked; they are then passed back through
                // selectByIds to check them again.
                List<String> selectedItems = getSelectedIdList();
                getGroups( showOnlyUsing.isSelected());
                selectByIds( Utils.toString( selectedItems ) );
            }
        } );
        // The checkbox sits in row 0 with no weight and the list in row 1 with weights 1, so the
        // list takes all the extra width and height of the group box.
        groupPanel.add( groups, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        add( panel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( groupPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // The shared ButtonGroup makes add and del exclusive; add starts selected and clicking a
        // grouped radio button never clears it, so one type value gets set in doItemOperation.
        ButtonGroup group = new ButtonGroup();
        group.add( add );
        group.add( del );

    }

    @Override
    protected void setData() {
        getGroups(showOnlyUsing.isSelected());
    }

    @Override
    protected boolean doItemOperation( String cids ) {
        Request req = new Request();
        req.setModule( "contract" );
        req.setAction( "ContractGroupOperation" );

        if( add.isSelected() )
            req.setAttribute( "type", "addToGroup" );

        if( del.isSelected() )
            req.setAttribute( "type", "deleteFromGroup" );

        req.setAttribute( "cids", cids );

        // Collects the id attribute of each checked row in model order; the ids go out
        // comma-joined under the mids key, next to the contract ids in cids.
        List<String> groupList = new ArrayList<String>();
        DefaultListModel model = (DefaultListModel) groups.getList().getModel();
        for( int i = 0; i < model.getSize(); i++ ) {
            ListItem item = (ListItem) model.elementAt( i );
            if( item.isSelected() )
                groupList.add( item.getAttribute( "id" ) + "" );
        }
        req.setAttribute( "mids", Utils.toString( groupList ) );

        // Returns true only when the server reply passes ClientUtils.checkStatus.
        return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
    }

    @Override
    protected String getOperationTitle() {
        return "Добавление/Удаление договоров в группу/из группы";
    }



    private void getDocument() {
        Request req = new Request();
        req.setModule( "admin" );
        req.setAction( "GetContractGroupList" );
        doc = TransferManager.getDocument( req );
    }

    /**
     * Получить список групп
     * @param enabled true - отображать только задействованные группы
     */
    @SuppressWarnings( "unchecked" )
    private void getGroups(boolean enabled) {
        if(doc == null) {
            getDocument();
        }
        Element node = XMLUtils.selectElement( doc, "//table/data" );

        if( groups.getList() == null )
            return;

        DefaultListModel model = new DefaultListModel();

        if( node != null && node.hasChildNodes() ) {
            NodeList list = node.getChildNodes();

            for( int i = 0; i < list.getLength(); i++ ) {
                // Each child of //table/data is one group: f0 is its id, f2 its name, f3 marks it
                // hidden and f1 marks it in use. A missing f1 or f3 reads as false, so a row
                // without f3 is shown, and with the filter on a row without f1 is dropped.
                Element item = (Element) list.item( i );

                // не отображать скрытые группы
                if("true".equals(XMLUtils.getAttribute( item, "f3", "false" ) )
                        || (enabled == true && !"true".equals(XMLUtils.getAttribute( item, "f1", "false" ) )))
                {
                    continue;
                }

                String item_name = XMLUtils.getAttribute( item, "f2", null );
                String mid = XMLUtils.getAttribute( item, "f0", null );

                // Rows start unchecked; the id is kept as an attribute for doItemOperation and for
                // restoring selection.
                ListItem li = new ListItem( item_name, false );
                li.setAttribute( "id", mid );
                model.addElement( li );
            }
        }

        // The whole model is replaced, so earlier checks are lost unless the caller restores them.
        groups.getList().setModel( model );
    }

    /**
     * Получить список идентификаторов выбранных групп
     */
    public List<String> getSelectedIdList(){
        // Turns the control's value string into a list; the checkbox listener joins it back with
        // Utils.toString before calling selectByIds.
        return Utils.toList( groups.getListValues() );
    }

    /**
     * Выбрать группы
     * @param sids список передаваемых идентификаторы групп, разделенных запятой
     */
    public void selectByIds(String sids){
        groups.setListValues( sids );
    }
}
