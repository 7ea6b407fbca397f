/*
 * Tab that gathers the object directories named in the resource bundle. A list of their titles
 * sits on the left, and a card layout on the right holds one BGPanel per directory. The
 * constructor builds the panels from class names read from the bundle and uses each index as both
 * the list position and the card name, so selecting list entry i loads and shows card i. Actions
 * reaching this tab are forwarded to whichever directory panel is currently visible.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * «Справочники объектов»
 */
public class DirectoryEditor extends BGTabPanel {

  private CardLayout cardLayout = new CardLayout();
  private JPanel directoryPanel = new JPanel();
  private JList directoryList = new JList();


  public DirectoryEditor( JFrame frame ) {
	  super( "objectDirectoryEditor", "Справочники объектов" );

	  parentFrame = frame;
      module = "contract.object";
    // A layout failure is only printed; the directories are still loaded.
    try {
       jbInit();
    }
    catch( Exception e ) {
       e.printStackTrace();
    }

    ResourceBundle rb = ResourceBundle.getBundle(rb_name);

    directoryList.setModel( new DefaultListModel() );
    int i=0;
    String ps;
    String title;
    String className;

    // справочники читаются из ресурсов, пока не встретится отсутствующий номер
    while( true ) {

      // Keys are read as directory.N.title and directory.N.class for N from 0 upward, so numbering
      // must have no gaps. Any failure to load, create or initialise a panel also ends the loop.
      ps = "directory."+i+".";
      try {
        title = rb.getString( ps+"title" );
        className = rb.getString( ps+"class" );

        // Each class must be a BGPanel with a public no-argument constructor.
        BGPanel panel = (BGPanel )Class.forName( className ).newInstance();
        panel.init( frame, module, mid );

        // Only the first panel is filled now, because the card layout shows the first card added;
        // the others load when chosen.
        if( i == 0 )
          panel.setData();

        directoryPanel.add( String.valueOf( i ), panel );

        ((DefaultListModel) directoryList.getModel() ).addElement( title );
        i++;
      }
      catch( Exception e ) { break; }
    }

  }

  private void jbInit() throws Exception {
    JPanel jPanel1 = new JPanel( new GridBagLayout() );
    jPanel1.setBorder( new BGTitleBorder(" Справочники ") );
    jPanel1.add( new JScrollPane( directoryList ), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    directoryPanel.setLayout( cardLayout );

    directoryList.addListSelectionListener( new ListSelectionListener()
    {
        public void valueChanged( ListSelectionEvent e ) {
            listValueChanged( e );
        }
    }
    );

    JSplitPane jSplitPane1 = new JSplitPane();
    jSplitPane1.setBorder( null );
    jSplitPane1.setDividerSize( 5 );

    jSplitPane1.add( jPanel1, JSplitPane.LEFT ); 
    jSplitPane1.add( directoryPanel, JSplitPane.RIGHT );
    jSplitPane1.setDividerLocation(300);

    this.setLayout( new GridBagLayout() );
    this.add( jSplitPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER
                 ,GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
  }
  

  /*  Local Action */
  public void actionPerformed(ActionEvent e) {
      BGPanel panel = null;

      // The card layout keeps only the current card visible, so the first visible child is the one
      // on screen.
      for( int i=0; i< directoryPanel.getComponentCount(); i++  ) {
         panel = (BGPanel) directoryPanel.getComponent( i );
         if( panel.isVisible() ) {
             panel.actionPerformed( e );
             break;
         }
      }

  }

  /*  Local Element Change */
  private void listValueChanged( ListSelectionEvent e ) {
	  // Intermediate events and cleared selections are skipped; the panel's data is reloaded on
	  // every selection.
	  if( e.getValueIsAdjusting() ) return;
	  if( directoryList.isSelectionEmpty() ) return;
 	  BGPanel panel = null;

 	  int i = directoryList.getSelectedIndex();
	  panel = (BGPanel) directoryPanel.getComponent( i );
	  panel.setData();
	  cardLayout.show( directoryPanel, String.valueOf(i) );
      }

}
