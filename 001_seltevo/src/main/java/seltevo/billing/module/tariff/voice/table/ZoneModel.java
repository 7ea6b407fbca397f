/*
 * Tree-table model of regions and their zones. load parses XML with SAX into ZoneNode objects,
 * shown as a region column (code and title, the tree column) and a zone column. Nested n elements
 * become nested nodes through a cursor in the shared ZoneNodeParser, which is reset to a new root
 * on each load. The JTree must be given through init before load is called, since load clears it
 * first.
 */
package seltevo.billing.module.tariff.voice.table;

import seltevo.billing.module.common.table.tree.AbstractTreeTableModel;
import seltevo.billing.module.common.table.tree.TreeTableModel;

import java.io.InputStream;
import java.io.StringReader;

import javax.swing.JTree;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.common.Utils;

public class ZoneModel extends AbstractTreeTableModel implements TreeTableModel
{
   // Names of the columns.
   protected static String[] cNames = {"Регион", "Зона" };
   // Types of the columns.
   protected static Class<?>[] cTypes = { TreeTableModel.class, String.class };

   public ZoneModel()
   {
      super(new ZoneNode());
      ((ZoneNode)getRoot()).loaded = true;
   }

   //
   // Some convenience methods.
   //
   public int getColumnCount() { return cNames.length; }
   public String getColumnName(int column) { return cNames[column]; }
   public Class<?> getColumnClass(int column) { return cTypes[column]; }

   @Override
   public void load(Object source)
   {
      // Existing rows and the JTree's components are cleared before the new root is built. This
      // happens outside the try block, so a missing tree is not caught there.
      clear();
      tree.removeAll();
      tree.updateUI();
      
      root = new ZoneNode();
      ZoneNode rootNode = (ZoneNode)root;
      // The root's code is empty, so any prefix passed to ZoneNode.findParentNode starts with it.
      rootNode.code = "";
      try
      {
         SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
         // external entities are not resolved
         saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser saxParser = saxParserFactory.newSAXParser();
         XMLReader parser = saxParser.getXMLReader();

         zoneNodeParser.setNode(rootNode);
         parser.setContentHandler(zoneNodeParser);
         
         // Unlike CodeModel, the stream check comes first and any other source is cast to String.
         // A failed cast or parse error is caught below and only printed.
         if(source instanceof InputStream)
         {
            parser.parse(new InputSource((InputStream)source));
         }
         else
         {
            parser.parse(new InputSource(new StringReader((String)source)));
         }
         // Only the top two levels become folders, and top-level nodes are also marked loaded. For
         // example, a region 3 with a child 31 gets folder on both, while a child of 31 keeps its
         // default flags.
         for(ZoneNode dest : rootNode.child)
         {
            if(dest.child != null)
            {
               for(ZoneNode node : dest.child)
               {
                  node.folder = true;
               }
            }
            dest.loaded = true;
            dest.folder = true;
         }
         rootNode.loaded = true;
         rootNode.folder = true;
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
   
   private JTree tree = null;
   public void init(JTree tree)
   {
      this.tree = tree;
   }
   
   private ZoneNodeParser zoneNodeParser = new ZoneNodeParser();
   /**
    * SAX handler whose node field is the current parent, reset by setNode at the start of every
    * load.
    */
   private final class ZoneNodeParser extends DefaultHandler implements ContentHandler
   {
      private ZoneNode node;
      
      public ZoneNodeParser()
      {}
      
      public void setNode(ZoneNode node)
      {
         this.node = node;
      }
      
      @Override
      public void startElement(String namespace, String localname,
            String type, Attributes attributes) throws SAXException
      {
         if(type.equals("n"))
         {
            ZoneNode curr = new ZoneNode();
            curr.code = attributes.getValue("c");
            curr.title = attributes.getValue("t");
            // Zone data is taken only when attribute i is present and non-empty. Otherwise zone
            // stays null and zoneId stays 0, so getValueAt returns null for column 1 of that
            // region.
            String _zoneId = attributes.getValue("i");
            if(_zoneId != null && _zoneId.length() > 0)
            {
               curr.zone = attributes.getValue("z");
               curr.zoneId = Utils.parseInt(_zoneId);
            }
            node.addChild(curr);
            node = curr;
         }
      }
      
      @Override
      public void endElement(String namespace, String localname, String type)
            throws SAXException
      {
         if(type.equals("n"))
         {
            // Closing an n element moves the cursor back to the parent, keeping the cursor in step
            // with the XML nesting.
            node = node.getParent();
         }
      }
   }


   @Override
   public boolean isCellEditable(Object node, int column)
   {
      // The root and its first child are read-only; cells of all other nodes defer to the base
      // model.
      if(node == root || node == root.getChild(0))
      {
         return false;
      }
      else
      {
         return super.isCellEditable(node, column);
      }
   }
}
