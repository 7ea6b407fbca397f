/*
 * Tariff tree node that stores one chosen cost map by id and shows its title. init fetches the
 * costMap directory, which the view and the editor both read, so init has to run before either of
 * them. The chosen id is kept in the node's string hash under costMapId. The view and the editor
 * read it from there, serializeData writes the combo's selection back, and the XML methods move
 * that hash and the child nodes to and from an element.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.tariff.DefaultTariffTreeNode;
import seltevo.billing.module.tariff.ModuleTariffConfig;
import seltevo.billing.module.tariff.TariffTree;
import seltevo.billing.module.tariff.TariffTreeNode;
import seltevo.billing.module.tariff.directory.Directory;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class CostMapTariffTreeNode
    extends DefaultTariffTreeNode
{
    /**
     * Static, so it is loaded once when the class loads and shared by every node.
     */
    private static Icon icon = ClientUtils.getIcon( "world" );
    private Directory dir;

    private int costMapId;
    private String costMapTitle;

    private JLabel view;

    private JPanel editor;
    private BGUComboBox<IdTitle> costMapCombo;

    public CostMapTariffTreeNode()
    {

    }

    @Override
    public void init( int id, int mtree, String title, TariffTree tree, ModuleTariffConfig config,
                      TariffTreeNode parent, Map<Integer, List<Element>> childsArray )
    {
        super.init( id, mtree, title, tree, config, parent, childsArray );
        dir = getDirManager().getDirectory( "costMap" );
    }

    private void extractData()
    {
        Map<String, String> data = getDataInHash();

        costMapId = Utils.parseInt( data.get( "costMapId" ) );
        // The title comes from the directory for the stored id, so the view shows the directory's
        // current title.
        costMapTitle = dir.getValue( costMapId );
    }

    @Override
    protected JPanel getEditorPanel()
    {
        // The panel and combo are built once and then reused, so the combo's items come from dir
        // only on the first call.
        if( editor == null )
        {
            costMapCombo = new BGUComboBox<>( IdTitle.class );
            editor = new JPanel();
            editor.add(costMapCombo );

            costMapCombo.setItems( dir.getItems() );
        }

        Map<String, String> data = getDataInHash();
        // The selection is reset from the stored hash on every call, so each time the editor opens
        // it starts from the saved id.
        costMapCombo.setSelectedItem( Utils.parseInt( data.get( "costMapId" ) ) );

        return editor;
    }

    @Override
    public Component getView()
    {
        // The label is created once, but extractData runs on every call, so its text always
        // follows the current data.
        if( view == null )
            view = new JLabel( icon, SwingConstants.LEFT );

        extractData();

        StringBuilder sb = new StringBuilder( "Использовать карту цен: " );
        sb.append( costMapTitle );

        view.setText( sb.toString() );

        return view;
    }

    @Override
    protected void serializeData()
    {
        Map<String, String> data = new HashMap<>();
        // costMapCombo exists only after getEditorPanel has run, and a selected item is needed to
        // read its id.
        data.put( "costMapId", String.valueOf( costMapCombo.getSelectedItem().getId() ) );

        setDataInHash( data );
    }

    @Override
    public void serializeToXML( Element el )
    {
        // The hash is written before the children, the same order loadFromXML reads them back in.
        serializeHashToXML( el );
        serializeChildsToXML( el );
    }

    @Override
    public void loadFromXML( Element el )
    {
        loadHashFromXML( el );
        loadChildsFromXML( el );
    }

}
