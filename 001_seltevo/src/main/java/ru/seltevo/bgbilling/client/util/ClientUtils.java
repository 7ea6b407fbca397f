package ru.seltevo.bgbilling.client.util;

import seltevo.billing.common.BGException;
import seltevo.billing.common.cache.CacheManagerClient;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.tree.DefaultTreeTableModel;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.common.table.tree.TreeNode;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

public class ClientUtils
{
	public static final Font font14bold = new Font("Dialog", Font.BOLD, 14);

	/**
	 * Задаёт вопрос через {@link JOptionPane} в виде модального окна и возвращает true/false.
	 *
	 * @param parentComponent Родительский компонент диалога.
	 * @param message Строка, выводящаяся в диалог.
	 * @param title Заголовок диалога.
	 * @return Возвращает {@code true} если пользователь нажал кнопку Да или {@code false} во всех остальных случаях.
	 */
	public static boolean confirm(Component parentComponent, String message,
			String title)
	{
		if(JOptionPane.showConfirmDialog(parentComponent, message, title,
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			return true;
		}
		return false;
	}

	/**
	 * Задаёт вопрос через {@link JOptionPane} в виде модального окна и возвращает true/false.
	 *
	 * @param message Строка, выводящаяся в диалог.
	 * @param title Заголовок диалога.
	 * @return Возвращает {@code true} если пользователь нажал кнопку Да или {@code false} во всех остальных случаях.
	 */
	public static boolean confirm(String message, String title)
	{
		if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, title,
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			return true;
		}
		return false;
	}

	/**
	 * Запрашивает подтверждение удаления, используя {@link JOptionPane} и объявленный {@code Object what} для вывода информации.
	 *
	 * @param parentComponent Родительский компонент диалога.
	 * @param what Строка/объект, выводящийся текстом в диалог.
	 * @return Возвращает {@code true} если пользователь нажал кнопку Да или {@code false} во всех остальных случаях.
	 */
	public static boolean confirmDelete(Component parentComponent, Object what)
	{
			if(JOptionPane.showConfirmDialog(parentComponent, "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \"" + what + "\"?",
				"\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				return true;
			}
		return false;
	}

	/**
	 * Запрашивает подтверждение удаления, используя {@link JOptionPane} и объявленный {@code Object what} для вывода информации.
	 *
	 * @param what Строка/объект, выводящийся текстом в диалог.
	 * @return Возвращает {@code true} если пользователь нажал кнопку Да или {@code false} во всех остальных случаях.
	 */
	public static boolean confirmDelete(Object what)
	{
			if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \"" + what + "\"?",
				"\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				return true;
			}
		return false;
	}

	public static boolean checkStatus(Document doc)
	{
		return checkStatus(JOptionPane.getRootFrame(), doc);
	}

	public static boolean checkStatus(Component component, Document doc)
	{
		boolean result=false;
		if (doc == null)
			result=false;
		else
		{
			Element data = doc.getDocumentElement();

			// The response root may wrap the data element, so the first "data" element anywhere in
			// the document is used instead.
			if(!"data".equals(data.getNodeName()))
			{
				data = (Element) XMLUtils.selectNode(doc, "//data");
			}

			String status = data.getAttribute("status");
			// Only an error status with child content returns false. An error status with no
			// children counts as success, as does any other status. A null component suppresses
			// every dialog but keeps the same result.
			if (status.equals("error") && data.hasChildNodes())
			{
				if (component != null) JOptionPane.showMessageDialog(component, Utils.getMessage(doc), "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", JOptionPane.ERROR_MESSAGE);
			}
			else if (status.equals("message") && data.hasChildNodes())
			{
				if (component != null)  JOptionPane.showMessageDialog(component, Utils.getMessage(doc), "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", JOptionPane.INFORMATION_MESSAGE);
				result = true;
			}
			else
				result = true;
		}
		return result;
	}

	public static boolean getStatus(Component component, Document doc)
	{
		if (doc == null)
			return false;
		Element data=(Element)XMLUtils.selectNode(doc, "//data");
		// A missing status attribute is read as "ok". The component is never used to show
		// anything.
		String status=data.hasAttribute("status")?data.getAttribute("status"):"ok";
		if (status.equals("error") && data.hasChildNodes())
		{
			return false;
		}
		return true;
	}

	private static Map<String, ImageIcon> icons=new HashMap();
	private static final ImageIcon nullIcon=new ImageIcon();

	/**
	 * Ищет файл .png или .gif с указанным именем в пакете img и возвращает его как {@link ImageIcon}.
	 *
	 * @param name Имя файла без расширения, например: copy
	 * @return Найденная иконка или пустая иконка, если файл не найден.
	 */
	public static ImageIcon getIcon(String name)
	{
		return getIcon("img", name);
	}

	/**
	 * Ищет файл .png или .gif по указанному пакету и имени и возвращает его как {@link ImageIcon}.
	 * Результат кэшируется по имени.
	 *
	 * @param packageicon Пакет с иконками через точку, например: img
	 * @param name Имя файла без расширения, например: copy
	 * @return Найденная иконка или пустая иконка, если файл не найден.
	 */
	public static ImageIcon getIcon(String packageicon,String name)
	{
		// Dots in the package become slashes. For example, "img.small" gives "/img/small/".
		String path="/" + packageicon.replace('.','/') + "/";
		ImageIcon result=icons.get(name);
		if(result==null)
		{
			URL url=ClientUtils.class.getResource(path+name+".png");
			if(url==null)
				url=ClientUtils.class.getResource(path + name+".gif");
			// A missing icon is cached as the shared empty icon, so later lookups for that name do
			// not search again. The .png file is tried before the .gif.
			result=url!=null?new ImageIcon(url):nullIcon;
			icons.put(name,result);
		}

		return result;
	}

	public static String getRBName(Object obj)
	{
		// This appends ".setup" to the object's package name. For example, an object in a.b gives
		// "a.b.setup".
		return obj.getClass().getPackage().getName()+".setup";
	}

	public static String getRowID(BGTable table)
	{
		return getRowID(null,table,null,null);
	}

	public static String getRowID(BGTable table, String col)
	{
		return getRowID(null,table,null, col);
	}

	public static String getRowID(Component comp,BGTable table,String msg)
	{
		return getRowID(comp,table,msg, null);
	}

	public static String getRowID(Component comp,BGTable table,String msg, String col)
	{
		String id=null;
		int selectRowIndex=table.getSelectedRow();
		if(selectRowIndex==-1)
		{
			if(msg!=null && comp != null)
				JOptionPane.showMessageDialog(comp, msg, "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435",JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			// The selected row is a view index. With sorting active it is converted, so the
			// table's getRowID is always given a model index.
			if(table.getRowSorter()!=null)
				selectRowIndex=table.getRowSorter().convertRowIndexToModel(selectRowIndex);

			id=table.getRowID(selectRowIndex, col);
		}

		return id;
	}

	public static void buildList(JList jList,Node node)
	{
		buildList(jList,node,null);
	}

	public static void buildList(JList jList,Node node,String defaultValue)
	{
		if(jList==null)
			return;
		ListItem defaultItem=null;
		DefaultListModel model=new DefaultListModel();
		// Every XML attribute is copied onto the item. The mere presence of "selected", whatever
		// its value, marks it selected, and a match on defaultValue also selects it and scrolls to
		// it.
		if(node!=null && node.hasChildNodes()==true)
		{
			NodeList list=node.getChildNodes();
			for(int i=0;i<list.getLength();i++)
			{
				Node item=list.item(i);
				String item_name=XMLUtils.getAttribute((Element)item, "title", null);
				String item_selected=XMLUtils.getAttribute((Element)item, "selected", null);
				ListItem li=new ListItem(item_name,item_selected!=null);
				NamedNodeMap map=item.getAttributes();
				for(int j=0;j<map.getLength();j++)
				{
					Node attr=map.item(j);
					li.setAttribute(attr.getNodeName(), attr.getNodeValue());
				}
				model.addElement(li);

				String item_id=(String)li.getAttribute("id");
				if(defaultValue!=null && item_id!=null && defaultValue.equals(item_id))
				{
					li.setSelected(true);
					defaultItem=li;
				}
			}
		}
		jList.setModel(model);
		if(defaultItem!=null)
			jList.setSelectedValue(defaultItem,true);
	}

  public static void setListSelection(JList list, String selected_id)
  {
		if(list != null)
		{
			ListModel model=list.getModel();
			int size=model.getSize();
			for(int index=0; index < size; index++)
			{
				ListItem listItem=(ListItem)model.getElementAt(index);
				listItem.setSelected(false);
			}
			// Every flag and the list selection are cleared first, so ids not listed end up
			// unselected. selected_id is comma separated, and each id selects only the first item
			// with that id.
			list.removeSelectionInterval(0, size);
			if(selected_id!=null)
			{
				for(String id : selected_id.split(","))
				{
					for(int index=0; index < size; index++)
					{
						ListItem listItem=(ListItem)model.getElementAt(index);
						if(listItem.getAttribute("id").equals(id))
						{
							list.addSelectionInterval(index,index);
							listItem.setSelected(true);
							break;
						}
					}
				}
			}
		}
  }

	public static DefaultComboBoxModel buildComboBox(Node node,String selected, String idName,String titleName)
	{
		DefaultComboBoxModel model=new DefaultComboBoxModel();
		if(node!=null && node.hasChildNodes()==true)
		{
			NodeList list=node.getChildNodes();
			for(int i=0;i<list.getLength();i++)
			{
				Node item=list.item(i);
				String item_id=XMLUtils.getAttribute((Element)item, idName, null);
				String item_title=XMLUtils.getAttribute((Element)item, titleName, null);
				// A child with neither attribute is skipped. If several children carry the
				// selected id, the last one wins. With no match, DefaultComboBoxModel keeps its
				// first added element selected.
				if(item_id!=null || item_title!=null)
				{
					ComboBoxItem comboBoxItem=new ComboBoxItem(item_id,item_title);
					model.addElement(comboBoxItem);
					if(selected!=null && selected.equals(item_id))
						model.setSelectedItem(comboBoxItem);
				}
			}
			return model;
		}
		return model;
	}

	public static DefaultComboBoxModel buildComboBox(Node node,String selected)
	{
		return buildComboBox(node,selected, "id","title");
	}

	public static DefaultComboBoxModel buildComboBoxWithDefault(Node node,String selected)
	{
		return buildComboBoxWithDefault(node, selected, "----------");
	}
	public static DefaultComboBoxModel buildComboBoxWithDefault(Node node,String selected, String defaultName)
	{
		DefaultComboBoxModel model=new DefaultComboBoxModel();
		// The placeholder with id -1 is added only when the node has children, so an empty node
		// gives an empty model. DefaultComboBoxModel selects the first element added, so the
		// placeholder stays selected unless an id matches.
		if(node!=null && node.hasChildNodes()==true)
		{
			model.addElement(new ComboBoxItem(-1,defaultName));
			NodeList list=node.getChildNodes();
			for(int i=0;i<list.getLength();i++)
			{
				Node item=list.item(i);
				String item_id=XMLUtils.getAttribute((Element)item, "id", null);
				String item_title=XMLUtils.getAttribute((Element)item, "title", null);
				if(item_id!=null || item_title!=null)
				{
					ComboBoxItem comboBoxItem=new ComboBoxItem(item_id,item_title);
					model.addElement(comboBoxItem);
					if(selected!=null && selected.equals(item_id))
						model.setSelectedItem(comboBoxItem);
				}
			}
			return model;
		}
		return model;
	}

	public static void buildComboBox(JComboBox comboBox,Node node,String selected)
	{
		comboBox.setModel(buildComboBox(node,selected));
	}

	public static void buildComboBox(JComboBox comboBox,Node node,String selected,String idName,String titleName)
	{
		comboBox.setModel(buildComboBox(node,selected,idName,titleName));
	}

	public static boolean setComboBoxSelection(JComboBox combo, Object selected_id)
	{
		boolean result=false;
		DefaultComboBoxModel model=(DefaultComboBoxModel)combo.getModel();
		for (int i = 0; i < model.getSize(); i++)
		{
			// Separator entries are not ComboBoxItems and must be skipped before the cast.
			if (BGComboBox.SEPARATOR.equals(model.getElementAt(i)))
				continue;

			ComboBoxItem comboBoxItem = (ComboBoxItem) model.getElementAt(i);
			// The comparison uses equals, so selected_id must have the same type as the stored
			// object. For example, the String "5" does not match the Integer 5.
			if (comboBoxItem.getObject().equals(selected_id))
			{
				combo.setSelectedIndex(i);
				result = true;
				break;
			}
		}
		return result;
	}

	public static String getIDFromComboBox(JComboBox combo)
	{
		String result=null;
		ComboBoxItem cbi=(ComboBoxItem)combo.getSelectedItem();
		if(cbi!=null)
		{
			result=java.util.Objects.toString(cbi.getObject(), null); // ids may be Integers as well as Strings
		}
		return result;
	}

	public static String getRowIDList(Component comp, BGTable table, String msg)
	{
		return getRowIDList(comp, table, "id", msg);
	}

	public static String getRowIDList(Component comp, BGTable table, String col, String msg)
	{
		int[] rows=table.getSelectedRows();
		StringBuffer idList=new StringBuffer(30);
		for(int i=0;i<rows.length;i++)
		{
			// The ids are joined with commas in selection order. When nothing is selected the
			// result is an empty string, and only in that case is msg shown.
			if(idList.length()!=0)
				idList.append(",");
			idList.append(table.getRowID(table.convertRowIndexToModel(rows[i]),col));
		}
		if(idList.length()==0 && comp !=null && msg!=null)
		{
			JOptionPane.showMessageDialog(comp, msg, "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435",JOptionPane.ERROR_MESSAGE);
		}
		return idList.toString();
	}

    /**
     * Разбирает содержимое переданного узла (node) и извлекает
     * строки, перечисленные в xml тэгом row с атрибутом text
     *
     * @param node               строки в node должны находится в формате <row text=""/>
     * @return                   возвращает строки, каждая с переводом строки в конце.
     */
  	public static String linesToString(Element node)
    {
        StringBuilder result = new StringBuilder();

        if (node == null)
        {
            return result.toString();
        }

        NodeList nl = node.getElementsByTagName("row");
        int s = nl.getLength();

        Element row = null;

        for (int i = 0; i < s; i++)
        {
            row = (Element) nl.item(i);
			result.append(row.getAttribute("text"));
			result.append("\n");
        }

        return result.toString();
    }

	public static final void saveHtmlFile(String text, File file) throws Exception
	{
		// приведение кодировки в файле к utf-8
		text=text.replaceAll("[Cc][Hh][Aa][Rr][Ss][Ee][Tt]=[\\-\\w]+","charset="+"utf-8");
		saveBinaryFile(text.getBytes("utf-8"), file, ".html");
	}

	public static final void saveTextFile(String text, File file, String ext) throws IOException
	{
		// The encoding comes from the system property bgbilling.transfer.encoding, and Cp1251 is
		// used when the property is not set.
		String encoding=System.getProperty("bgbilling.transfer.encoding","Cp1251");
		saveBinaryFile(text.getBytes(encoding) ,file, ext);
	}

	public static void saveBinaryFile(byte[] bytes, File file, String ext) throws IOException
	{
		String path=file.getAbsolutePath();
		// The extension is appended unless the path already ends with it exactly as given or in
		// upper case. For example, "report" becomes "report.txt", "REPORT.TXT" is kept, and
		// "report.Txt" becomes "report.Txt.txt".
		if(!path.endsWith(ext) && !path.endsWith(ext.toUpperCase()))
				path+=ext;

		FileOutputStream fos=new FileOutputStream(path);
		try
		{
			fos.write(bytes);
			fos.flush();
		}
		finally
		{
			fos.close();
		}
	}

	 public static Document getCacheDocument(Document doc, String key)
	 {
	   return CacheManagerClient.getCacheManager().getDocument(doc, key);
	 }

	public static void expandTree(JTree tree, DefaultMutableTreeNode start)
	{
		// Only non-leaf children are expanded, recursing depth first. The start node itself is not
		// expanded here.
		Enumeration<?> children = start.children();
		while(children.hasMoreElements())
		{
			DefaultMutableTreeNode dtm = (DefaultMutableTreeNode)children.nextElement();
			if(!dtm.isLeaf())
			{
				TreePath tp = new TreePath(dtm.getPath());
				tree.expandPath(tp);
				expandTree(tree, dtm);
			}
		}
	}

	/*
	 * Метод устанавливает обработчик событий клавиатуры на таблицу
	 * для определения момента нажатия клавиш Ctrl+I. При нажатии на эти клавиши
	 * будет появляться информационный диалог, который выводит код выбранной строки таблицы.
	 */
	public static final void addShowCodeListener(final BGTable table)
	{
		table.addKeyListener(new KeyAdapter()
		{
		@Override
			public void keyPressed(KeyEvent e)
			{
				// This reacts to Ctrl+I. It shows the id only when a row is selected.
				if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I)
				{
					String id = ClientUtils.getRowID(table);
					if(id != null)
						JOptionPane.showMessageDialog(table, "\u041a\u043e\u0434 = " + id, "\u041a\u043e\u0434 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
	}

	/**
	 * Метод позволяет открывать ссылку в окне браузера<br>
	 * @param uri ссылка
	 * @throws BGException
	 */
	public static void openBrowser(URI uri) throws BGException
	{
		// The call fails with a BGException when the desktop API is not supported. An IOException
		// from browsing is rethrown as a BGException carrying only its message.
		if (Desktop.isDesktopSupported())
		{
			Desktop desktop = Desktop.getDesktop();

			try
			{
				desktop.browse(uri);
			}catch (IOException e)
			{
				throw new BGException("\u043e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f: " + e.getMessage());
			}
		}
		else
		{
			throw new BGException("\u0444\u0443\u043d\u043a\u0446\u0438\u044f \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
		}
	}

	/**
	 * Получение значения из указанной колонки выбранной строки таблицы
	 *
	 * @param table таблица
	 * @param column номер колонки
	 * @return значение или null, если строка не выбрана
	 */
	public static String getIDFromTable(BGTable table, int column)
	{
		String result = null;
		int pos	= table.getSelectedRow();

		// The row index is a view index, and table.getValueAt also takes view coordinates. When no
		// row is selected the result is null.
		if(pos >= 0)
		{
			String id = (String) table.getValueAt(pos, column);
			result = id;
		}

		return result;
	}

	public static String getIDFromList(JList list)
	{
		String result=null;
		ListItem li=(ListItem)list.getSelectedValue();
		if(li!=null)
		{
			result=(String)li.getAttribute("id");
		}
		return result;
	}

	public static void removeFromComboBox(JComboBox comboBox,String value)
	{
		// Only the first item whose object equals value is removed.
		for(int i = 0; i < comboBox.getItemCount(); i++)
		{
			ComboBoxItem item = (ComboBoxItem)comboBox.getItemAt(i);
			if(item.getObject().equals(value))
			{
				comboBox.removeItemAt(i);
				break;
			}
		}
	}

	/*
	 * Метод устанавливает обработчик событий клавиатуры на список
	 * для определения момента нажатия клавиш Ctrl+I. При нажатии на эти клавиши
	 * будет появляться информационный диалог, который выводит код выбранного элемента списка.
	 */
	public static final void addShowCodeListener(final JList list)
	{
		list.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Only ListItem and DirectoryItem values show a code, and any other item type is
				// ignored.
				if((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I)
				{
					Object item = list.getSelectedValue();
					if(item == null)
						return;
					if(item instanceof ListItem)
					{
						ListItem li=(ListItem)item;
						if(li!=null)
							JOptionPane.showMessageDialog(list, "\u041a\u043e\u0434 = " + (String)li.getAttribute("id"), "\u041a\u043e\u0434 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f", JOptionPane.INFORMATION_MESSAGE);
					}
					else if(item instanceof DirectoryItem)
					{
						DirectoryItem li = (DirectoryItem)item;
						if(li != null)
							JOptionPane.showMessageDialog(list, "\u041a\u043e\u0434 = " + li.getCode(), "\u041a\u043e\u0434 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		});
	}

	public static void setMinAndPrefferedSize(Component comp, int w, int h)
	{
		comp.setMinimumSize(new Dimension(w, h));
		comp.setPreferredSize(new Dimension(w, h));
	}

	public static final JLabel createLabelWithFont(String text, Font font)
	{
		JLabel result = new JLabel(text);
		result.setFont(font);
		return result;
	}

	/**
	 * Метод проверяет и нормализует значение поля ввода<br>
	 * Допустимые символы<br>
	 * 0123456789-,*\/ <br>
	 * Поддерживаются числа, диапазоны (a-b) и шаг (*\/n) через запятую.<br>
	 *
	 * @param tf поле ввода для проверки
	 * @param minValue минимальное значение
	 * @param maxValue максимальное значение
	 */
	public static void checkValues(JTextField tf, int minValue, int maxValue)
	{
		int[] values = new int[maxValue + 1];
		int i;

		StringBuffer sb = new StringBuffer(tf.getText().trim());

		i = 0;
		// проверка правильности ввода символов
		while(i < sb.length())
		{
			char ch = sb.charAt(i);
			if(!(ch == '*' || ch == '-' || ch == ',' || ch == '/' || ( ch >= '0' && ch <= '9' )))
			{
				sb.deleteCharAt(i);
				continue;
			}

			i++;
		}

		i = 0;
		StringTokenizer st = new StringTokenizer(sb.toString(), ",");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			// проверка на шаг
			if(token.startsWith("*/"))
			{
				try
				{
					// A step of n marks minValue, minValue+n and so on up to maxValue. A step of
					// zero or less marks nothing.
					i = minValue;
					int s = Integer.parseInt(token.substring(2));
					for(; s > 0 && i <= maxValue; i = i + s)
					{
						values[i] = 1;
					}
				}
				catch(Exception e)
				{
				}

				continue;
			}
			// проверка на диапазон
			if((i = token.indexOf("-")) != -1)
			{
				try
				{
					int v1 = Integer.parseInt(token.substring(0, i));
					int v2 = Integer.parseInt(token.substring(i + 1));
					// Both bounds must lie in [minValue, maxValue] or the whole range is ignored.
					// When the first bound is greater than the second, nothing is marked.
					if(v1 >= minValue && v1 <= maxValue && v2 >= minValue && v2 <= maxValue)
					{
						for(i = v1; i <= v2; i++)
						{
							values[i] = 1;
						}
					}
				}
				catch(Exception e)
				{
				}

				continue;
			}

			// проверка на обычное число
			try
			{
				int v = Integer.parseInt(token);
				if(v >= minValue && v <= maxValue)
				{
					values[v] = 1;
				}
			}
			catch(Exception e)
			{
			}
		}

		sb.delete(0, sb.length());
		int len = 0;
		// A run of one value is written as a single number, and a longer run as "start-end". For
		// example, marks at 4 and 5 give "4-5".
		for(i = minValue; i <= maxValue; i++)
		{
			boolean b = values[i] > 0;
			// начало
			if(b && len == 0)
			{
				sb.append(sb.length() == 0 ? i + "" : "," + i);
				len++;
			}
			// продолжаем заполнение
			else if(b && len > 0)
			{
				len++;
			}
			// конец
			else if(!b && len > 1)
			{
				sb.append("-" + ( i - 1 ));
				len = 0;
			}
			else
			{
				len = 0;
			}
		}

		// если последний диапазон дошёл до максимального значения
		if(len > 1)
		{
			sb.append("-" + maxValue);
		}

		// установка новых значений
		tf.setText(sb.toString());
	}

	public static String getListSelectedItemtoString(JList list)
	{
		StringBuilder result=new StringBuilder();
		ListModel listModel=list.getModel();
		for (int index=0; index < listModel.getSize(); index++)
		{
			ListItem listItem=(ListItem)listModel.getElementAt(index);
			if (listItem.isSelected())
			{
				if(result.length()>0)result.append(",");
				result.append(listItem.getAttribute("id"));
			}
		}
		return result.toString();
	}

	/**
	 * Для группы компонентов метод устанавливает обработчик видимости,
	 * который при показе одного компонента скрывает остальные.
	 *
	 * @param comp группа компонентов
	 */
	public static final void addOnlyOneShownListener(Component... comp)
	{
			// A single listener is shared by the whole group. Hiding the other components fires
			// componentHidden rather than componentShown, so this handler does not trigger itself
			// again.
			ComponentListener listener = new ComponentAdapter()
			{
				@Override
				public void componentShown(ComponentEvent e)
				{
					Component showedComponent = e.getComponent();
					for(Component c : comp)
					{
						c.setVisible(c == showedComponent);
					}
				}

			};

			for(Component c : comp)
			{
				c.addComponentListener(listener);
			}
	}


	/*
	 * Метод устанавливает обработчик событий клавиатуры на дерево-таблицу
	 * для определения момента нажатия клавиш Ctrl+I. При нажатии на эти клавиши
	 * будет появляться информационный диалог, который выводит код выбранного узла.
	 */
	public static final void addShowCodeListener(final JTreeTable dataTree, final DefaultTreeTableModel<?> model)
	{
		dataTree.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed( KeyEvent evt )
			{

				if( ( evt.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) > 0 && evt.getKeyCode() == KeyEvent.VK_I )
				{
					TreeNode<?> node = model.getSelectedNode();
					if( node != null )
					{
						JOptionPane.showMessageDialog( dataTree, "\u041a\u043e\u0434 = " + node.id, "\u041a\u043e\u0434 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f", JOptionPane.INFORMATION_MESSAGE );
					}
				}
			}
		} );
	}



	/**
	 * Данный метод устанавливает прослушиватель, который срабатывает на
	 * двойной клик левой кнопкой мыши по компоненту и на нажатие клавиши Enter,
	 * при этом вызывается переданный eventListener.
	 *
	 * @param comp компонент
	 * @param eventListener внешний прослушиватель, который принимает
	 * 					MouseEvent и KeyEvent.VK_ENTER событие для
	 * 					KeyEvent.KEY_TYPED
	 */
	public static final void addOpenAction(final Component comp, 
			final AWTEventListener eventListener)
	{
		comp.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click that includes the left button counts. Enter is caught
				// through keyTyped, where the key character for Enter equals VK_ENTER.
				if ((e.getModifiers()&InputEvent.BUTTON1_MASK)!=0
						&& e.getClickCount()==2)
				{
					eventListener.eventDispatched(e);
				}
			}
		});
		
		comp.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e) 
			{
				if (e.getKeyChar() == KeyEvent.VK_ENTER)
				{
					eventListener.eventDispatched(e);
				}
			}
		});
	}

	public static void addEnterDoClickDelegate(Component comp, final AbstractButton button)
	{
		comp.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e) 
			{
				if (e.getKeyChar() == KeyEvent.VK_ENTER)
				{
					button.doClick();
				}
			}
		});
	}

	public static Document getModuleDoc(Class<?> clazz)
	{
		// The name is resolved relative to the package of clazz. A missing file gives null, not an
		// empty document.
		InputStream stream = clazz.getResourceAsStream("module.xml");
		if(stream != null)
			return XMLUtils.parseDocument(stream);
		else
			return null;
	}

	public static List<IdTitle> getList(Node node)
	{
		List<IdTitle> result=new ArrayList<IdTitle>();
		if(node!=null && node.hasChildNodes()==true)
		{
			// Only element children are read, and each id is parsed to an int.
			for(Element item : XMLUtils.elements(node.getChildNodes()))
			{
				String itemId=XMLUtils.getAttribute(item, "id", null);
				String itemName=XMLUtils.getAttribute(item, "title", null);
				result.add(new IdTitle(Utils.parseInt(itemId),itemName));
			}
			return result;
		}
		return result;
	}
}
