/*
 * Tree-table model for dialling-code prefixes. load parses an XML document with SAX into a tree of
 * CodeNode objects shown in three columns: prefix plus destination as the tree column, then start
 * and end levels. Each nested n element becomes a child of the enclosing one, so XML nesting
 * becomes tree nesting. The shared CodeNodeParser keeps a cursor node that load resets to a fresh
 * root before every parse. init must supply the JTree before load is called, because load clears
 * it first.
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

public class CodeModel extends AbstractTreeTableModel implements TreeTableModel
{
   // Names of the columns.
   protected static String[] cNames = {"Префикс", "Начальный уровень", "Конечный уровень" };
   // Types of the columns.
   protected static Class<?>[] cTypes = { TreeTableModel.class, String.class, String.class };

   public CodeModel()
   {
      super(new CodeNode());
      ((CodeNode)getRoot()).loaded = true;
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
      // The old rows and the JTree's components are discarded before the root is replaced. This
      // runs outside the try block, so tree must already be set by init.
      clear();
      tree.removeAll();
      tree.updateUI();
      
      root = new CodeNode();
      CodeNode rootNode = (CodeNode)root;
      // An empty root prefix means every prefix string starts with it, so CodeNode.findParentNode
      // can begin its search at this root.
      rootNode.prefix = "";
      try
      {
         SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
         // external entities are not resolved
         saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser saxParser = saxParserFactory.newSAXParser();
         XMLReader parser = saxParser.getXMLReader();

         codeNodeParser.setNode(rootNode);
         parser.setContentHandler(codeNodeParser);
         
         // A String is parsed as XML text, and any other source is cast to InputStream. A failed
         // cast or a parse error is caught below and only printed.
         if(source instanceof String)
         {
            parser.parse(new InputSource(new StringReader((String)source)));
         }
         else
         {
            parser.parse(new InputSource((InputStream)source));
         }
         // After parsing, the first two levels under the root are marked as folders, and
         // first-level nodes are also marked loaded; deeper nodes keep their default flags. For
         // example, a root child 7 with a child 79 gets folder on both, while a child of 79 does
         // not.
         for(CodeNode dest : rootNode.child)
         {
            if(dest.child != null)
            {
               for(CodeNode node : dest.child)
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
   
   private CodeNodeParser codeNodeParser = new CodeNodeParser();
   /**
    * SAX handler that builds the tree. node is the current parent, set by setNode before each
    * parse.
    */
   private final class CodeNodeParser extends DefaultHandler implements ContentHandler
   {
      private CodeNode node;
      
      public CodeNodeParser()
      {}
      
      public void setNode(CodeNode node)
      {
         this.node = node;
      }
      
      @Override
      public void startElement(String namespace, String localname,
            String type, Attributes attributes) throws SAXException
      {
         // Each n element creates a node from attributes c (prefix), t (destination), d
         // (destination ID), sl and el (levels). The node is attached to the current node and
         // becomes the new current node; other element names are ignored.
         if(type.equals("n"))
         {
            CodeNode curr = new CodeNode();
            curr.prefix = attributes.getValue("c");
            curr.dest = attributes.getValue("t");
            curr.destId = Utils.parseInt(attributes.getValue("d"));
            curr.levelStart = attributes.getValue("sl");
            curr.levelEnd = attributes.getValue("el");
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
            // Closing an n element moves the cursor back to the parent, so after a well-formed
            // document it ends on the root again.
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
