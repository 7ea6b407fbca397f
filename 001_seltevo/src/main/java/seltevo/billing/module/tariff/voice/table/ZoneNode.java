package seltevo.billing.module.tariff.voice.table;

import seltevo.billing.module.common.table.tree.TreeNode;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Tree node for a region code. zone and zoneId are set only when the XML gives a zone id.
 */
public final class ZoneNode extends TreeNode<ZoneNode>
{
   /** Иконка для узла-строки. */
   protected static final Icon leafIcon = ClientUtils.getIcon("eath");
   /** Иконка для узла-папка. */
   protected static final Icon folderIcon = ClientUtils.getIcon("folder");
   
   public String code;
   public String title;
   public int zoneId;
   public String zone;

   // The Node interface.

   /**
    * Returns the appropriate attribute for the given column.
    *
    * @param column the column requested
    * @return the values for this column for the node
    */
   @Override
   public Object getValueAt(int column)
   {
      switch(column)
      {
         case 0:
            // A null title is joined as the text "null".
            return code + " " + title;
         case 1:
            return zone;
      }
      return null;
   }
   
   public String toString()
   {
      return code + " " + title;
   }
   
   public Icon getIcon()
   {
      return folder ? folderIcon : leafIcon;
   }

   /**
    * Ищет в дереве родительскую ноду для ноды с заданным префиксом.
    * Поиск ведется методом рекурсии начиная с данной ноды,
    * в качестве результата выдается последняя посещенная нода.
    * 
    * @param prefix префикс
    * @return найденная нода либо данная нода, если ничего не найдено
    */
   public ZoneNode findParentNode(String prefix) {
      // Same walk as in CodeNode, but it matches on code. It returns this node when no child code
      // is a start of the given prefix.
      ZoneNode result = this;
      int size = getChildCount();    // число потомков данной ноды
      for (int i = 0; i < size; i++) {
         ZoneNode node = getChild(i);
         if (prefix.startsWith(node.code)) {
            // данная нода является родительской для искомой
            // или же она сама может быть потомком
            result = node.findParentNode(prefix);
            break;
         }
      }
      return result;
   }
}
