package ru.seltevo.bgbilling.client.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUAction;

/**
 * Основное меню
 * 
 */
public class BGMenuBar extends JMenuBar {
	private Map<String, Action> actions;

    private void getActions() {
        Map<String, Action> result = new HashMap<String, Action>();

        int size = getMenuCount();
        for (int i = 0; i < size; ++i) {
            getActions(result, getMenu(i));
        }
    }

    /**
     * Adds the item's action, then for a JMenu recurses depth-first into every child, keyed by the
     * action's ACTION_COMMAND_KEY value. When two items share a command value, the later one
     * replaces the earlier one in the map.
     */
    private void getActions(Map<String, Action> result, JMenuItem item) {
        if (item.getAction() != null) {
            result.put(
                    (String) item.getAction().getValue(Action.ACTION_COMMAND_KEY),
                    item.getAction());
        }

        if (item instanceof JMenu) {
            JMenu menu = (JMenu) item;
            int size = menu.getItemCount();
            for (int i = 0; i < size; ++i) {
                getActions(result, menu.getItem(i));
            }
        } else {
            return;
        }
    }
	/**
	 * <pre>Действие меню
	 * </pre>
	 * @see ActionEvent
	 */
	public class MenuAction extends BGUAction
	{
		/**
		 * Краткое описание действия 
		 */
		public final String name;
		/**
		 * Номер пункта меню
		 */
        public final int mid;
		
		/**
		 *  Создаем действие
		 * @param action Имя действия
		 * @param methodname Исходное наименование пункта меню
		 * @param name Надпись пункта меню
		 * @param keystroke Короткая комбинация для вызова действия (например CTRL+N) 
		 * @param icon Иконка в меню
		 * @param mid Числовой идентификатор пункта меню
		 */
		public MenuAction(String action, String methodname, String name, KeyStroke keystroke, Icon icon, int mid)
		{
			super(action, name, keystroke, icon);
			this.name = methodname;
			this.mid = mid;
		}
		
		/**
		 * <pre>Действие
		 * Создаем экземпляр класса, вызываем его метод</pre>
		 * @param e Событие 
		 */
		@Override
		public void actionPerformed(ActionEvent e) 
		{
            ShellFrame frame = ShellFrame.getFrame();
            String className = (String) getValue(Action.ACTION_COMMAND_KEY);
            if (className == null) {
                return;
            }
            
			try 
			{
                // The command value is loaded as a fully qualified class name on every click. A
                // class that is neither an ActionListener nor a BillingAction fails the asSubclass
                // cast, and the user sees the generic error dialog.
                final Class<?> clazz = Class.forName(className);
                if (ActionListener.class.isAssignableFrom(clazz)) {
                
                	// собственное действие исполняет класс, имплементирующий ActionListener
                	// конструктор класса без параметров
                	e.setSource(this);
                	// The class needs an accessible no-argument constructor; otherwise newInstance
                	// throws and the generic error dialog is shown.
                	ActionListener al = clazz.asSubclass(ActionListener.class).newInstance();
                	al.actionPerformed(e);
               
                } else {
                	// вызываем стандартное поведение
                    BillingAction action =(BillingAction) clazz.asSubclass(BillingAction.class).newInstance();
                    action.doAction(frame, className);
                }
            } catch (ClassNotFoundException ex) {
                JOptionPane.showMessageDialog(frame, "Ошибка! Класс '"+className+"' - не найден", "Сообщение", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Ошибка! " + ex.getMessage(), "Сообщение", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
	}

	/** 
	 * <pre>Данные для создания меню
	 * Составляем и добавляем меню</pre>
	 * @param menuBar Данные для создания меню
	 */
	public void setData(Node menuBar)
	{
		// Existing menus are cleared first. A null or childless node therefore leaves the bar
		// empty, and repeated calls never duplicate menus.
		removeAll();
		if (menuBar == null || !menuBar.hasChildNodes())
			return;
		for(Element menu : XMLUtils.elements(menuBar.getChildNodes()))
		{
			// Only top-level "menu" elements are used; any other top-level element is ignored.
			if ("menu".equals(menu.getNodeName()))
				addMenu(null, menu);
		}
	}
	
	/**
	 * <pre>Добавляем меню
	 * В меню добавляем или пункты меню или подменю
	 * </pre>
	 * Формат данные для меню:<br>
	 * для меню (NodeName=menu):<br>
	 * 1. id меню (для сопоставления приходящих данных пунктам меню)<br>
	 * 2. title имя меню<br>
	 * <br>
	 * для подменю (NodeName=menu):<br>
	 * 1. id подменю (для сопоставления приходящих данных пунктам меню)<br>
	 * 2. title имя подменю<br>
	 * <br>
	 * для пункта меню (NodeName=menuItem):<br>
	 * 1. title имя пункта меню<br>
	 * 2. mid номер пункта меню<br>
	 * <br>
	 * Подменю всегда должно быть частью меню.<br>
	 * Пункты меню всегда должны быть частью меню или подменю.<br>
	 * <br>
	 * @param jmenu Меню
	 * @param menu Меню или подменю или пункт меню
	 */
	private void addMenu(JMenu jmenu, Element menu)
	{
		if(menu == null)
		{
			return;
		}
		String title = null;
		String id = null;
		title = menu.getAttribute("title");
		id = menu.getAttribute("id");
		// A menu with an empty or missing title is skipped together with all of its children.
		if(Utils.notEmptyString(title))
		{
			JMenu mn = new JMenu(title);
			mn.setName(id);
			if(jmenu == null)
				add(mn);
			else
				jmenu.add(mn);
			
			if(menu.hasChildNodes())
			{
				for(Element menuItem : XMLUtils.elements(menu.getChildNodes()))
				{
					String nodeName = menuItem.getNodeName();
					// Unknown element names are ignored. Nested "menu" elements recurse with no
					// depth limit.
					if ("menuItem".equals(nodeName))
					{
						addMenuItem(mn, menuItem);
					}
					else if ("separator".equals(nodeName))
						mn.addSeparator();
					else if ("menu".equals(nodeName))
					{
						addMenu(mn, menuItem);
					}	
				}
			}
		}
	}
	
	 /**
	 * <pre>Добавляем пункт меню
	 * 1. формировать полное имя пункта меню с обозначением маемоника<br>
	 * 2. формировать клавишу мнемоники<br>
	 * 3. определить имя класса, экземпляр которого будет выполнять действие для данного пункта меню<br>
	 * 4. создать действие<br>
	 * 5. создать пункт меню<br>
	 * 6. добавить пункт меню в меню (или подменю)<br>
	 * </pre>
	 * Формат данные для меню:<br>
	 * для меню (NodeName=menu):<br>
	 * 1. id меню (для сопоставления приходящих данных пунктам меню)<br>
	 * 2. title имя меню<br>
	 * <br>
	 * для подменю (NodeName=menu):<br>
	 * 1. id подменю (для сопоставления приходящих данных пунктам меню)<br>
	 * 2. title имя подменю<br>
	 * <br>
	 * для пункта меню (NodeName=menuItem):<br>
	 * 1. title имя пункта меню<br>
	 * 2. mid номер пункта меню<br>
	 * <br>
	 * Подменю всегда должно быть частью меню.<br>
	 * Пункты меню всегда должны быть частью меню или подменю.<br>
	 * <br>
	 * @param jmenu Меню или подменю, к которому будет принадлежать пункт меню
	 * @param menuItem Данные для пункта меню
	 */
	private void addMenuItem(JMenu jmenu, Element menuItem)
	{
		if(menuItem==null)
			return;
		String title = menuItem.getAttribute("title");
		// Items without a title are dropped entirely.
		if (Utils.isEmptyString(title))
			return;
		String className = menuItem.getAttribute("className");
		String name = menuItem.getAttribute("name");
		// если имя не задано, используем заголовок пункта меню
		if(Utils.isEmptyString(name))
			name = title;
		// getKeyStroke returns null for a missing or unparsable value, so such an item gets no
		// accelerator.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(menuItem.getAttribute("keyStroke"));
		int mid = Utils.parseInt(menuItem.getAttribute("mid"));
		// The first '&' marks the mnemonic. It is removed from the label, and pos then points at
		// the character that followed it. For example, "Save &As" becomes "Save As" with pos 5,
		// giving 'A'.
		int pos = name.indexOf('&');
		if(pos >= 0)
			name = name.substring(0,pos) + name.substring(pos+1);
		// если класс задан
		Action action = null;
		
		try 
		{
            // If the class cannot be loaded or instantiated, the component's ActionMap entry under
            // the same name is used instead. A class that loads but is not an Action leaves action
            // null.
            Class<?> clazz = Class.forName(className);
            if (Action.class.isAssignableFrom(clazz)) {
                action = clazz.asSubclass(Action.class).newInstance();
            }
		}
        catch (Exception e)
        {
        	action = getActionMap().get(className);
        }
		Icon icon =null;
		String iconName = menuItem.getAttribute("icon");
		if(Utils.isEmptyString(iconName))
			icon = null;
		else
			icon = ClientUtils.getIcon(iconName);
		if(action == null)
		{
			// With no Action found, the MenuAction resolves className again on each click.
			action = new MenuAction(className, title, name, keyStroke, icon, mid);
		}
		else
		{
			// A supplied Action gets the label, the raw title and mid under the "item.name" and
			// "item.mid" keys. The accelerator is overwritten even when null, while the icon is
			// overwritten only when one is given.
			action.putValue(Action.NAME, name);
			action.putValue(Action.ACCELERATOR_KEY, keyStroke);
			// исходное наименование
			action.putValue("item.name", title);
			action.putValue("item.mid", mid);
			if (icon != null)
				action.putValue(Action.SMALL_ICON, icon);
		}
		// pos equals name.length() when '&' was the last character, e.g. "Exit&" becomes "Exit"
		// with pos 4. In that case, and when there is no '&', the first character becomes the
		// mnemonic.
		if (pos >= 0 && pos < name.length())
		{
			action.putValue(Action.MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(name.codePointAt(pos)));
		}
		else
		{
			action.putValue(Action.MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(name.codePointAt(0)));
		}
			
		JMenuItem jMenuItem = new JMenuItem(action);
		jmenu.add(jMenuItem);
	}
	public static void main(String[] s)
	{
		System.out.println(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
	}
}
