package seltevo.billing.module.tariff.voice.table;

import seltevo.billing.module.common.table.tree.TreeNode;

import java.util.Iterator;

import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Tree node for a dialing prefix. insertCodeNode keeps every child's prefix starting with its
 * parent's prefix.
 */
public class CodeNode extends TreeNode<CodeNode>
{
   /** Иконка для узла-строки. */
   protected static final Icon leafIcon = ClientUtils.getIcon("eath");
   /** Иконка для узла-папка. */
   protected static final Icon folderIcon = ClientUtils.getIcon("folder");
   
   public String prefix;
   public String dest;
   public int destId;
   
   public String levelStart;
   public String levelEnd;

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
            // A null dest is joined as the text "null", so prefix "7" with no dest shows "7 null".
            return prefix + " " + dest;
         case 1:
            return levelStart;
         case 2:
            return levelEnd;
      }
      return null;
   }
   
   public String toString()
   {
      return prefix + " " + dest;
   }
   
   public Icon getIcon()
   {
      // The icon follows the folder flag, not whether the node has children.
      return folder ? folderIcon : leafIcon;
   }

   /**
    * Удаляет узел из его родительской ноды.
    * Если у данной ноды были ноды-потомки,
    * то они вставляются на место удаляемой ноды. 
    */
   public void removeFromParent() {
      CodeNode parent = getParent();
      if (parent != null) {
         // i is the index the node held. Its children are put at that same index, in their own
         // order, so siblings keep their places.
         int i = parent.removeChild(this);
         if (child != null) {
            // если ноды имеют потомков, то они вставляются на место текущей
            parent.insertChilds(i, child);
         }
      }
   }

   /**
    * Ищет в дереве родительскую ноду для ноды с заданным префиксом.
    * Поиск ведется методом рекурсии начиная с данной ноды,
    * в качестве результата выдается последняя посещенная нода.
    * 
    * @param prefix префикс
    * @return найденная нода либо данная нода, если ничего не найдено
    */
   public CodeNode findParentNode(String prefix) {
      // Walks down through the first matching child at each level. For example, with children "7"
      // and "8", where "7" has a child "749", the prefix "7495" returns "749". An existing prefix
      // matches itself. A child with an empty prefix matches every prefix.
      CodeNode result = this;
      int size = getChildCount();    // число потомков данной ноды
      for (int i = 0; i < size; i++) {
         CodeNode node = getChild(i);
         if (prefix.startsWith(node.prefix)) {
            // данная нода является родительской для искомой
            // или же она сама может быть потомком
            result = node.findParentNode(prefix);
            break;
         }
      }
      return result;
   }
   
   /**
    * Вставляет заданную ноду среди потомков данной ноды
    * согласно алфавитному порядку по префиксу.
    * Потомки, префикс которых начинается с префикса вставляемой ноды,
    * переносятся к ней.
    * @param node вставляемая нода
    */
   public void insertCodeNode(CodeNode node) {
      if (child != null) {
         Iterator<CodeNode> iter = child.iterator();
         while (iter.hasNext()) {
            CodeNode n = iter.next();
            // Existing children that extend the new prefix move under it. Inserting "74" next to
            // "749" and "75" moves "749" only. The iterator's remove allows this removal during
            // the loop.
            if (n.prefix.startsWith(node.prefix)) {
               iter.remove();
               node.addChild(n);
            }
         }
         int i = 0;
         for (CodeNode n : child) {
            // The order is plain string order, not numeric, so "10" sorts before "9". The node
            // goes before the first larger prefix, or at the end if there is none.
            if (n.prefix.compareTo(node.prefix) > 0) {
               child.add(i, node);
               // The direct list insert does not set the parent, so it is set here.
               node.setParent(this);
               return;
            }
            i++;
         }
         addChild(node);
      } else {
         addChild(node);
      }
   }
}
