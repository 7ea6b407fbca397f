/*
 * Shows the price tree of the cost map selected in the owning ServiceConfigCostMap table, and
 * sends every change to the server as a "CostMap" request of module "base.phone" whose "operation"
 * attribute names the job. setData fetches the tree ("tree") into the BGTreeTableModel and stores
 * the map id in currentMapId. The item, import and export forms read currentMapId in each request,
 * so setData has to run before they act. The three forms share one BGEditor placed under the tree,
 * and the toolbar forwards its button commands to that editor. An "ok" action on the editor
 * reloads the tree, and forms that change it leave the affected code in selectedCode so the reload
 * can select that node again.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * Редактор таблицы стоимости звонков.
 */
class CostMapTreeEditor
        extends BGUPanel
    {
        /**
         * Редактор позиции таблицы стоимости.
         */
        private class CostMapTreeItemEditor
                extends BGUPanel
            {
                /**
                 * code is the phone prefix that identifies the item on the server. cost is sent
                 * exactly as typed; nothing in this class parses or checks it.
                 */
                private BGTextField
                                    code = new BGTextField(),
                                    cost = new BGTextField();

                /**
                 * GridBagLayout puts the two label and field pairs on one row; the code field
                 * takes 0.4 and the cost field 0.6 of the spare width.
                 */
                public CostMapTreeItemEditor()
                    {
                        super( new GridBagLayout() );
                        setName( "itemEdiitor" );
                    }

                @Override
                protected void jbInit()
                    {
                        code.setHorizontalAlignment( BGTextField.CENTER );

                        add( new JLabel( "Код:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 3,
                                                                                                                    0 ),
                                                                           0, 0 ) );
                        add( code, new GridBagConstraints( 1, 0, 1, 1, 0.4, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 5, 3, 0 ), 0, 0 ) );

                        add( new JLabel( "Цена:" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 10, 3,
                                                                                                                 0 ), 0, 0 ) );
                        add( cost, new GridBagConstraints( 3, 0, 1, 1, 0.6, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 5, 3, 3 ), 0, 0 ) );
                    }

                @Override
                protected void initActions()
                    {
                        // Each newAction registers a named action of this form. Commands with
                        // these names reach the form through the BGEditor that holds it.
                        newAction( "new", "new", new ActionListener()
                            {
                                public void actionPerformed( ActionEvent ev )
                                    {
                                        // The code field is editable for a new item only; an
                                        // edited one keeps its code. "updateItem" is sent with
                                        // whatever code is in the field.
                                        code.setEditable( true );
                                        // Both fields are cleared so that values from an item
                                        // edited earlier don't carry over into the new one.
                                        code.setText( "" );
                                        cost.setText( "" );
                                        performActionOpen();
                                    }
                            } );
                        newAction( "edit", "edit", new ActionListener()
                            {
                                public void actionPerformed( ActionEvent ev )
                                    {
                                        // With no row selected the action does nothing and the
                                        // form stays closed.
                                        CostMapItem val = model.getSelectedRow();
                                        if( val != null )
                                            {
                                                code.setEditable( false );
                                                code.setText( val.getCode() );
                                                // The stored cost is turned back into text with
                                                // Utils.formatCost. If the user doesn't change it,
                                                // that same text is sent again as "cost" on ok.
                                                cost.setText( Utils.formatCost( val.getCost() ) );
                                                performActionOpen();
                                            }
                                    }
                            } );
                        newAction( "delete", "delete", new ActionListener()
                            {
                                public void actionPerformed( ActionEvent ev )
                                    {
                                        // The item is deleted only when a row is selected and the
                                        // user answers Yes; answering No or closing the dialog
                                        // leaves the tree as it was.
                                        CostMapItem val = model.getSelectedRow();

                                        if( val != null && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                                                                                          "Удалить цену?",
                                                                                          "Удаление",
                                                                                          JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                                            {
                                                // deleteItem names the item by its code within the
                                                // map that the last setData loaded.
                                                Request req = getContext().newRequest( "CostMap" );
                                                req.setModule( "base.phone" );
                                                req.setAttribute( "operation", "deleteItem" );
                                                req.setAttribute( "costMapId", currentMapId );
                                                req.setAttribute( "code", val.getCode() );

                                                // The follow-up runs only when checkStatus accepts
                                                // the server response; otherwise the form and the
                                                // selection stay as they are.
                                                if( ClientUtils.checkStatus( getContext().getDocument( req ) ) )
                                                    {
                                                        // после удаления выделяется родительский узел
                                                        TreePath tp = treeTable.getSelectionPath().getParentPath();
                                                        // Example: deleting the node on path root, "7",
                                                        // "749" gives the parent path root, "7", so
                                                        // selectedCode becomes "7" and the reload selects
                                                        // "7" again.
                                                        if( tp != null && (val = (CostMapItem)tp.getLastPathComponent()) != null )
                                                            {
                                                                selectedCode = val.getCode();
                                                            }
                                                        // This path calls setData itself, because the
                                                        // deletion does not go through the "ok" action that
                                                        // triggers a reload.
                                                        performActionClose();
                                                        setData();
                                                    }
                                            }

                                    }
                            } );
                        newAction( "ok", "Ok", new ActionListener()
                            {
                                public void actionPerformed( ActionEvent ev )
                                    {
                                        // One operation, updateItem, covers both new and edited
                                        // items. When editing, the code field is locked, so the
                                        // existing code goes to the server along with the new
                                        // cost.
                                        Request req = getContext().newRequest( "CostMap" );
                                        req.setModule( "base.phone" );
                                        req.setAttribute( "operation", "updateItem" );
                                        req.setAttribute( "costMapId", currentMapId );
                                        req.setAttribute( "code", code.getText() );
                                        req.setAttribute( "cost", cost.getText() );
                                        if( ClientUtils.checkStatus( getContext().getDocument( req ) ) )
                                            {
                                                // The code is stored before the form closes, so the
                                                // reload can find it. Example: saving code "8495"
                                                // makes the next setData expand, select and scroll
                                                // to the path ending at "8495".
                                                selectedCode = code.getText();
                                                performActionClose();
                                            }
                                    }
                            } );
                    }
            }

                private class CostMapImport
                    extends BGUPanel
                    {

                        /**
                         * Import form: it takes text from a file or from a snapshot of the system
                         * clipboard and sends it as one importMap request.
                         */
                        public CostMapImport()
                            {
                                super( new GridBagLayout() );
                                setName( "import" );
                            }

                                                                        /**
                                                                         * Each pair of buttons sits in its own ButtonGroup,
                                                                         * so exactly one source and one mode are chosen.
                                                                         * jbInit preselects file and load.
                                                                         */
                                                                        private JRadioButton
                                                                                                                            fileSource = new JRadioButton( "файла" ),
                                                                                                                            clipSource = new JRadioButton( "буфера обмена" ),
                                                                                                                            importLoad = new JRadioButton( "загрузить" ),
                                                                                                                            importUpdate = new JRadioButton( "обновить" );
                                                                        private BGSelectFilePanel fileSelect;
                                                                        /**
                                                                         * The prefix is sent as raw field text under
                                                                         * "prefix".
                                                                         */
                                                                        private IntTextField                   prefix;
                                                                        /**
                                                                         * Holds the clipboard text captured when the form
                                                                         * opens. That snapshot is imported, not whatever the
                                                                         * clipboard holds at the moment of import.
                                                                         */
                                                                        private JTextArea            clipboard;

                        @Override
                                                                        protected void jbInit()
                            {
                                fileSelect = new BGSelectFilePanel();
                                prefix = new IntTextField();
                                clipboard = new JTextArea();
                                // Read-only, so the text that gets imported is exactly the
                                // captured snapshot.
                                clipboard.setEditable(false);

                                ButtonGroup bg = new ButtonGroup();
                                bg.add( fileSource );
                                bg.add( clipSource );

                                // The second group is built in the same local variable. Each
                                // ButtonGroup lives on through the buttons added to it.
                                bg = new ButtonGroup();
                                bg.add( importLoad );
                                bg.add( importUpdate );

                                add( new JLabel("Взять данные из: "), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
                                add( fileSource, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
                                add( clipSource, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

                                add( new JLabel("Опции импорта: "), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
                                add( importLoad, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
                                add( importUpdate, new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

                                add( new JLabel("Файл:"), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
                                add( fileSelect, new GridBagConstraints( 1, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 3), 0, 0));

                                add( new JLabel("Добавить префикс:"), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
                                add( prefix, new GridBagConstraints( 1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 3), 0, 0));
                                new IntTextField();

                                JScrollPane scroll = new JScrollPane( clipboard );
                                scroll.setMinimumSize( new Dimension(100, 150) );
                                scroll.setPreferredSize( new Dimension(100, 150) );

                                add( new JLabel("Содержимое буфера:"), new GridBagConstraints( 0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
                                // The scroll pane is the only cell with vertical weight, so any
                                // extra height goes to the clipboard preview.
                                add( scroll, new GridBagConstraints( 0, 5, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));


                                fileSource.setSelected( true );
                                importLoad.setSelected( true );
                            }

                                                                            @Override
                                                                            protected void initActions()
                            {
                                newAction( "import", "import", new ActionListener()
                                    {
                                        public void actionPerformed( ActionEvent ev )
                                            {
                                                try
                                                    {
                                                        // The clipboard is read before the form opens. If it
                                                        // holds no text or can't be read, the exception is
                                                        // printed, the area keeps its old text, and the form
                                                        // opens anyway.
                                                        clipboard.setText( (String)getToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ) );
                                                    }
                                                catch( Exception e )
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                performActionOpen();
                                            }
                                    } );
                                newAction( "ok", "Импорт", new ActionListener()
                                    {
                                        public void actionPerformed( ActionEvent ev )
                                            {
                                                String data = null;
                                                // The source radio buttons decide where data comes
                                                // from: the chosen file, or the text-area snapshot.
                                                if( fileSource.isSelected() )
                                                    {
                                                        File file = fileSelect.getSelectedFile();

                                                        if( file == null )
                                                            {
                                                                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                                                                                               "Выберите файл!",
                                                                                               "Ошибка",
                                                                                               JOptionPane.ERROR_MESSAGE );
                                                                return;
                                                            }

                                                        try
                                                            {
                                                                // The whole file is read with Utils.readByBlock and
                                                                // decoded as Cp1251. Any read or decode error is
                                                                // shown to the user and the import stops.
                                                                data = new String( Utils.readByBlock( new FileInputStream( file ) ), "Cp1251" );
                                                            }
                                                        catch( Exception e )
                                                            {
                                                                JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                                                                                               "Ошибка: "+e.getMessage(),
                                                                                               "Ошибка",
                                                                                               JOptionPane.ERROR_MESSAGE );
                                                                return;
                                                            }
                                                    }
                                                else
                                                   {
                                                        data = clipboard.getText();
                                                   }
                                                // Catches an empty file as well as an empty
                                                // snapshot, including the case where the clipboard
                                                // could not be read at all.
                                                if( Utils.isBlankString( data ) )
                                                    {
                                                        JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                                                                                       "Нет данных!",
                                                                                       "Ошибка",
                                                                                       JOptionPane.ERROR_MESSAGE );
                                                        return;
                                                    }

                                                Request req = getContext().newRequest( "CostMap" );
                                                req.setModule( "base.phone" );
                                                req.setAttribute( "operation", "importMap" );
                                                req.setAttribute( "costMapId", currentMapId );
                                                // update is 1 when "обновить" is selected and 0 for
                                                // "загрузить".
                                                req.setAttribute( "update", importUpdate.isSelected() ? 1 : 0 );
                                                req.setAttribute( "prefix", prefix.getText() );
                                                req.setAttribute( "data", data );
                                                // This action is named "ok", the same name the outer
                                                // panel listens for on the editor to reload the tree
                                                // with setData.
                                                if( ClientUtils.checkStatus( getContext().getDocument( req ) ) )
                                                    {
                                                        performActionClose();
                                                    }
                                            }
                                    } );
                            }
                    }

                /**
                 * Export form: it asks the server for the map, or for one node of it, as text and
                 * writes that text to a file the user picks.
                 */
                private class CostMapExport
                   extends BGUPanel
                    {

                        public CostMapExport()
                            {
                                super( new GridBagLayout() );
                                setName( "export" );
                            }

                                                                        /**
                                                                         * The two choices sit in one ButtonGroup, and jbInit
                                                                         * preselects exporting everything.
                                                                         */
                                                                        private JRadioButton
                                                                                                                            exportAll = new JRadioButton( "всё" ),
                                                                                                                            exportSelected = new JRadioButton( "выбранный узел" );
                                                                        private BGSelectFilePanel fileSelect;

                        @Override
                                                                        protected void jbInit()
                            {
                                ButtonGroup bg = new ButtonGroup();
                                bg.add( exportAll );
                                bg.add( exportSelected );
                                exportAll.setSelected( true );

                                fileSelect = new BGSelectFilePanel();

                                add( new JLabel("Экспортировать: "), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
                                add( exportAll, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
                                add( exportSelected, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

                                add( new JLabel("Файл:"), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
                                add( fileSelect, new GridBagConstraints( 1, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
                            }

                                                                            @Override
                                                                            protected void initActions()
                            {
                                // Opening needs no setup; the target file and the scope are chosen
                                // inside the form.
                                newAction( "export", "export", new ActionListener()
                                    {
                                        public void actionPerformed( ActionEvent ev )
                                            {
                                                performActionOpen();
                                            }
                                    } );
                                newAction( "ok", "Экспорт", new ActionListener()
                                    {
                                        public void actionPerformed( ActionEvent ev )
                                            {
                                                File file = fileSelect.getSelectedFile();

                                                // The file is checked before any request, so without
                                                // one nothing goes to the server.
                                                if( file == null )
                                                    {
                                                        JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                                                                                       "Выберите файл!",
                                                                                       "Ошибка",
                                                                                       JOptionPane.ERROR_MESSAGE );
                                                        return;
                                                    }

                                                Request req = getContext().newRequest( "CostMap" );
                                                req.setModule( "base.phone" );
                                                req.setAttribute( "operation", "exportMap" );
                                                req.setAttribute( "costMapId", currentMapId );
                                                // With "выбранный узел" chosen but no row selected,
                                                // no code attribute is set and the request is the
                                                // same as a full export.
                                                if( exportSelected.isSelected() )
                                                    {
                                                        CostMapItem val = model.getSelectedRow();
                                                        if( val != null )
                                                            {
                                                                req.setAttribute( "code", val.getCode() );
                                                            }
                                                    }
                                                // The server reply is read whole as one String and
                                                // written to the file unchanged.
                                                String data = getContext().getResponse( req, String.class );


                                                try
                                                    {
                                                        // The file is written in Cp1251, the charset
                                                        // that import decodes.
                                                        OutputStreamWriter fw = new OutputStreamWriter( new FileOutputStream( file ), "Cp1251" );
                                                        // The finally block closes the writer even if the
                                                        // write or flush fails; the outer catch then shows
                                                        // the error.
                                                        try
                                                            {
                                                                fw.write( data );
                                                                fw.flush();
                                                            }
                                                        finally
                                                            {
                                                                fw.close();
                                                            }

                                                        // The form closes only after the file is written. On
                                                        // any failure the message is shown and the form
                                                        // stays open, so the user can try again.
                                                        performActionClose();
                                                    }
                                                catch( Exception e )
                                                    {
                                                        e.printStackTrace();
                                                        JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                                                                                       "Ошибка: "+e.getMessage(),
                                                                                       "Ошибка",
                                                                                       JOptionPane.ERROR_MESSAGE );
                                                    }
                                            }
                                    } );
                            }
                    }

                /**
                 * Форма по умолчанию с действиями свёртывания и развёртывания дерева.
                 */
                private class DefaultEditor
                    extends BGUPanel
                    {

                        /**
                         * Unlike the other forms, it passes no layout to the superclass and holds
                         * no components; jbInit is empty.
                         */
                        public DefaultEditor()
                            {
                                setName( "default" );
                            }

                        @Override
                        protected void jbInit()
                            {
                            }

                        @Override
                        protected void initActions()
                            {
                                // Both actions act on the whole tree through treeTable and do not
                                // depend on the selection.
                                newAction( "collapse", "Свернуть всё", new ActionListener()
                                    {
                                        public void actionPerformed( ActionEvent ev )
                                            {
                                                treeTable.collapse();
                                            }
                                    } );
                                newAction( "expand", "Развернуть всё", new ActionListener()
                                    {
                                        public void actionPerformed( ActionEvent ev )
                                            {
                                                treeTable.expand();
                                            }
                                    } );
                            }

                    }

                /**
                 * Owner whose cost-map table selection decides which map setData loads.
                 */
                private final ServiceConfigCostMap serviceConfigCostMap;

                /**
                 * Stays -1 until the first setData that finds a selected map. Every request in
                 * this panel sends it as costMapId.
                 */
                private int                        currentMapId = -1;
                private BGUTreeTable               treeTable;
                private BGTreeTableModel<CostMapItem>           model;
                private BGEditor                   editor;
                /**
                 * Passes a code from the forms to the next setData, which selects its node and
                 * then clears it.
                 */
                private String                     selectedCode = null;

                public CostMapTreeEditor( ServiceConfigCostMap serviceConfigCostMap )
                    {
                        super( new GridBagLayout() );
                        this.serviceConfigCostMap = serviceConfigCostMap;
                        setName( "tree" );
                    }

                @Override
                protected void jbInit()
                    {
                        // Model for the tree table; setData replaces its root each time the tree
                        // is loaded.
                        model = new BGTreeTableModel<CostMapItem>("phoneCode") {
                            @Override
                            protected void initColumns() {
                                // The first column has no property name, so its text comes from
                                // the getValue override below. The other two columns give the
                                // property names "cost" and "title".
                                addColumn( "Префикс", CostMapItem.class, -1, 300, -1, null, false );
                                addColumn( "Цена", -1, 250, -1, "cost", false );
                                addColumn( "Название", -1, 300, -1, "title", false );
                            }

                            @Override
                            public Object getValue(CostMapItem val, int column) {
                                switch( column )
                                    {
                                        case 0:
                                            // Compared by identity with the model root, which gets
                                            // a fixed caption instead of a code.
                                            if( val == root )
                                                {
                                                    return "Префиксы";
                                                }
                                            else
                                               {
                                                    // Example: code "7495" with destination "Moscow"
                                                    // shows as "7495 Moscow"; with a null destination
                                                    // only "7495" is shown.
                                                    return val.getCode() + (val.getDestination() != null ? " "+val.getDestination() : "");
                                                }
                                    }

                                // The price and name columns, and any column other than 0, fall
                                // through to the superclass.
                                return super.getValue(val, column);
                            }
                        };
                        treeTable = new BGUTreeTable( model );

                        // Three forms share the editor, which stays hidden until a form opens.
                        editor = new BGEditor();
                        editor.addForm( new CostMapTreeItemEditor() );
                        editor.addForm( new CostMapImport() );
                        editor.addForm( new CostMapExport() );
                        editor.setVisible( false );
                        editor.setBorder( new BGTitleBorder( " Редактирование " ) );

                        DialogToolBar toolBar = new DialogToolBar();
                        // Each button's action command goes to editor.performAction. The "import"
                        // and "export" buttons therefore run the actions of those names in the
                        // import and export forms.
                        toolBar.setDefaultButtons( new ActionListener() {
                                public void actionPerformed(ActionEvent e)
                                    {
                                        editor.performAction( e.getActionCommand() );
                                    }
                            } );
                        toolBar.setFloatable( false );
                        toolBar.setToolBar( Arrays.asList( "import", "export" ) );
                        toolBar.compact();
                        add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 0, 3 ), 0, 0 ) );

                        final BGTextField find = new BGTextField( 20 );

                        JPanel findPanel = new JPanel( new GridBagLayout() );
                                final BGButton findButton = new BGButton( "Найти" );
                                            findPanel.add( find, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
                                            findPanel.add( findButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
                                            findPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );

                        ActionListener al;
                        // The listener is kept in al so that the button and the text field's own
                        // action event run the same search.
                        findButton.addActionListener( al = new ActionListener() {
                                    public void actionPerformed(ActionEvent e)
                                        {
                                            String str = find.getText();
                                            CostMapItem root = model.getRoot();
                                            // findCodePath gives the chain of nodes from the root
                                            // to the code. An empty array means no match, and the
                                            // view is left unchanged without any message.
                                            CostMapItem[] path = root.findCodePath(str);
                                            if( path.length > 0 )
                                                {
                                                    // The path is scrolled into view once before
                                                    // expansion and again after it, so the selected row
                                                    // is visible once the parent nodes have opened.
                                                    treeTable.scrollPathToVisible( new TreePath( path ) );
                                                    TreePath  tp = new TreePath( path );
                                                    treeTable.expandPath( tp );
                                                    treeTable.setSelectionPath( tp );
                                                    treeTable.scrollPathToVisible( tp );
                                                }
                                        }
                                } );
                        find.addActionListener( al );

                        add( findPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 0, 3 ), 0, 0 ) );

                        // The tree is the only row with vertical weight, so it takes the height
                        // the editor and buttons leave free.
                        add( new JScrollPane( treeTable ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 0, 3 ), 0, 0 ) );
                        // The editor sits under the tree. Its "edit" property drives
                        // treeTable.enabled through EventHandler, which passes the event's old
                        // value: a change from false to true sets enabled to false, and true to
                        // false sets it back.
                        add( editor, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 0, 3 ), 0, 0 ) );
                        // дерево недоступно, пока открыта форма редактирования
                        editor.addPropertyChangeListener( "edit", EventHandler.create( PropertyChangeListener.class, treeTable, "enabled", "oldValue") );
                        // Any editor action named "ok" reloads the tree, so saves and imports show
                        // the server's new state.
                        editor.addActionListener( "ok", new ActionListener()
                            {
                                public void actionPerformed( ActionEvent ev )
                                    {
                                        setData();
                                    }
                            } );
                        // Closes this whole panel, not just the open form.
                        BGButton close = new BGButton( "Закрыть" );
                                 close.addActionListener( new ActionListener()
                                     {
                                         public void actionPerformed( ActionEvent ev )
                                             {
                                                 performActionClose();
                                             }
                                     } );
                        add( close, new GridBagConstraints( 0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 3, 3, 3 ), 0, 0 ) );
                    }

                @Override
                protected void initActions()
                    {
                    }

                /**
                 * Loads the tree of the map selected in the owner's table and then selects the
                 * node named by selectedCode, if there is one.
                 */
                public void setData()
                    {
                        // With no map selected nothing happens: currentMapId and the shown tree
                        // stay as they were.
                        CostMap costMap = serviceConfigCostMap.table.model.getSelectedRow();
                        if( costMap != null )
                            {
                                currentMapId = costMap.getId();
                                Request req = getContext().newRequest( "CostMap" );
                                req.setModule( "base.phone" );
                                req.setAttribute( "operation", "tree" );
                                req.setAttribute( "id", currentMapId );
                                // The server returns the whole tree as one root CostMapItem. If
                                // the result is null, the model is not replaced and selectedCode
                                // is kept.
                                CostMapItem root = getContext().getResponse( req, CostMapItem.class );

                                if( root != null )
                                    {
                                        // The root is replaced before the search, so the path is
                                        // looked up in the tree just loaded.
                                        model.setRoot( root );
                                        // No path is found for the root (the parent of a deleted top position).
                                        if( selectedCode != null && model.getRoot().findCodePath( selectedCode ).length > 0 )
                                            {
                                                TreePath tp = new TreePath( model.getRoot().findCodePath( selectedCode ) );
                                                // Same expand, select and scroll sequence as the
                                                // search box, applied to the path of the code.
                                                treeTable.expandPath( tp );
                                                treeTable.setSelectionPath( tp );
                                                treeTable.scrollPathToVisible( tp );
                                            }
                                        // Cleared after every load that got a root, so a later
                                        // reload, for example of another map, does not select a
                                        // stale code.
                                        selectedCode = null;
                                        // performActionOpen runs only after a tree has been
                                        // received and placed in the model.
                                        performActionOpen();
                                    }
                            }
                    }
            }
