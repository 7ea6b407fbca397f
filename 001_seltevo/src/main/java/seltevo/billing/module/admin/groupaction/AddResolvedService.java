/*
 * Grants allowed services of one module to a set of contracts for a period, with a comment.
 * setData loads the module list and keeps only modules whose service properties panel class exists
 * and passes ServicePanel.isAllowedServiceAvaliable. It then points the service panel at the
 * selected module, and each change of the combo selection repoints it. doItemOperation requires a
 * start date, then sends the module id, the serialised services, the dates, the comment and the
 * contract ids.
 */
package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.pattern.PatternModuleServicePanel;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Добавление разрешенной услуги
 */
public class AddResolvedService extends ContractGroupOperation.ContractGroupOperationItem {
    
    /**
     * Built with -1 and given the real module id later by showConfigPanel.
     */
    PatternModuleServicePanel servicePanel = new PatternModuleServicePanel( -1 );
    private JTextArea         comment      = new JTextArea();
    
    JPanel topPanel = new JPanel(new GridBagLayout());
    JPanel bottomPanel = new JPanel(new GridBagLayout());
    
    private BGComboBox        modules_CB   = new BGComboBox();
    private BGControlPanelPeriod     period       = new BGControlPanelPeriod();

    public AddResolvedService() {
        super( new GridBagLayout() );
    }

    @Override
    protected void jbInit() {
        add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( bottomPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        JPanel modulePanel = new JPanel();
        modulePanel.setBorder( new BGTitleBorder( "Модуль" ) );
        modulePanel.setLayout( new GridBagLayout() );
        modulePanel.add( modules_CB, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        
        topPanel.add( modulePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // The module box takes all the extra width (weight 1), while the period control keeps its
        // own width.
        topPanel.add( period, new GridBagConstraints( 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel commentPanel = new JPanel();
        commentPanel.setBorder( new BGTitleBorder( "Комментарий" ) );
        commentPanel.setLayout( new GridBagLayout() );
        commentPanel.add( new JScrollPane(comment), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        
        bottomPanel.add( servicePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        bottomPanel.add( commentPanel, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        
        // Only the start date is preset, to the current date from a new GregorianCalendar; date2
        // is not set here.
        period.setDateCalendar1( new GregorianCalendar() );
        
        // Swing fires an item event for the deselected entry and another for the newly selected
        // one, so one change of module can refresh the service panel twice.
        modules_CB.addItemListener( new ItemListener(){

            @Override
            public void itemStateChanged( ItemEvent e )
            {
                showConfigPanel();
            }} );
    }
 

    @Override
    protected void setData()
    {
        setModule();          
    }
    
    @Override
    protected boolean doItemOperation( String cids )
    {
        Request req = new Request();
        req.setModule( "contract" );
        req.setAction( "ContractGroupOperation" );
        
        req.setAttribute( "type", "addResolvedService" );
        
        // A missing start date stops the operation with an error dialog and returns false before
        // anything is sent; date2 is not checked and is passed on as given.
        if( Utils.isEmptyString( period.getDateString1() ) ){
            JOptionPane.showMessageDialog( this, "Укажите начало периода!", "Сообщение", JOptionPane.ERROR_MESSAGE );
            return false;
        }
        
        req.setAttribute( "date1", period.getDateString1() );
        req.setAttribute( "date2", period.getDateString2() );
        
        req.setAttribute( "comment", comment.getText() );
        req.setAttribute( "cids", cids );
        // The combo id is parsed as an int and falls back to -1 when there is no parsable id, for
        // example when the combo is empty.
        req.setAttribute( "mids", Utils.parseInt( ClientUtils.getIDFromComboBox( modules_CB ), -1 ) );
        
        List<String> serviceList = new ArrayList<String>();
        // serialise fills the list with the chosen services, which Utils.listToString then joins
        // into sids.
        servicePanel.serialise( serviceList );
        req.setAttribute( "sids", Utils.listToString( serviceList ) );
        
        return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
    }
    
    @Override
    protected String getOperationTitle()
    {
        return "Добавление разрешенных услуг";
    }
    
    private void setModule()
    {
        Request req = new Request();
        req.setModule( "service" );
        req.setAction( "GetModules" );
        
        Document doc = TransferManager.getDocument( req );
        
        if( modules_CB == null )
            return;
        
        DefaultComboBoxModel model = new DefaultComboBoxModel();        
        
        for( Element item : XMLUtils.selectElements( doc, "//table/data/*" ) )
        {
            String itemName = XMLUtils.getAttribute( item, "f1", null );
            String mid = XMLUtils.getAttribute( item, "f0", null );
            String pkg = XMLUtils.getAttribute( item, "f4", null );
            
            try
            {
                // The f4 attribute names a package: for f4 = a.b the class
                // a.b.ServicePropertiesPanel is loaded, and a null f4 gives
                // null.ServicePropertiesPanel. A module without that class throws
                // ClassNotFoundException and is silently left out.
                @SuppressWarnings( "rawtypes" )
                Class clazz = Class.forName( pkg + ".ServicePropertiesPanel" );
                if( ServicePanel.isAllowedServiceAvaliable( clazz ) )
                {                
                    // The item pairs the module id f0 with its name f1; showConfigPanel and
                    // doItemOperation read the id back.
                    ComboBoxItem li = new ComboBoxItem( mid, itemName );                   
                    model.addElement( li );
                }
            }
            catch( final ClassNotFoundException e )
            {
                //ничего не делаем
            }
            catch( Exception ee )
            {
                // Any other failure is printed, and that module is also left out of the combo.
                ee.printStackTrace();
            }
        }
        modules_CB.setModel( model );
        
        // Called explicitly so the service panel matches the selection of the new model as soon as
        // it is installed.
        showConfigPanel();
    }
    
    private void showConfigPanel()
    {
            // With an empty combo the panel gets -1; setData(null) then reloads it for that id.
            servicePanel.setMid( Utils.parseInt( ClientUtils.getIDFromComboBox( modules_CB ), -1 ) );
            servicePanel.setData( null );
    }
}
