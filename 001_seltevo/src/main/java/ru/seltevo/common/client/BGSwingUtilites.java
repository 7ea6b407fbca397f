/*
 * Static Swing helpers that attach behaviour to existing components rather than build screens. The
 * popup and toolbar builders read Action objects out of component ActionMaps. buildMenu walks
 * panels either down through children or up through parents and keeps actions flagged
 * "Action.MenuAction". findActions collects every action except common and default ones. The
 * handle* methods wire mouse, key, property and editor events to performAction calls on panels,
 * and bindMenuKeyStrokes installs window-wide shortcuts for menus and tab navigation, backed by a
 * most-recently-selected tab queue. The rest are confirmation dialogs, border wrappers and
 * recursive enable or clear helpers.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGMaskTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Вспомогательные методы для работы со Swing
 * 
 */
public class BGSwingUtilites
{
	/**
	 * Добавляет действия на компонент во всплывающее меню.
	 * @param component
	 * компонент, на который вешается всплывающее меню
	 * @param comp
	 * панель, на которой определены действия
	 * @return the list actions, which added to menu
	 */
	public static List<Action> buildPopupMenu(JComponent component, Container comp) {
		// фильтруем по префиксу, совпадающему с переданным именем компонента
		return buildPopupMenu(component, comp, component.getName(), true);
	}

	/**
	 * Same as the four-argument form with inChildren true, but filtering action keys by an
	 * explicit prefix instead of the component's name.
	 */
	public static List<Action> buildPopupMenu(JComponent component, Container comp, String prefix) {
		return buildPopupMenu(component, comp, prefix, true);
	}

	/**
	 * Collects matching menu actions from comp and appends one JMenuItem per action to the
	 * component's popup menu, creating the popup only when none is set. With inChildren true the
	 * search goes down through comp's children; with false it goes up through comp and its
	 * parents. The returned list holds the actions as found, not the delegating wrappers made for
	 * tables.
	 */
	public static List<Action> buildPopupMenu(JComponent component, Container comp, String prefix, boolean inChildren) {
		List<Action> actions = new ArrayList<Action>();
		buildMenu(comp, actions, prefix, "Action.MenuAction", inChildren);
		if(actions.size() > 0) {
			// An existing popup is reused, so calling this twice adds the items twice.
			JPopupMenu popupMenu = component.getComponentPopupMenu();
			
			if(popupMenu == null) {
				component.setComponentPopupMenu(popupMenu = new JPopupMenu());
			} 
				
			// Only a JTable backed by a BGTableModel gets a model here; any other component or
			// table model leaves it null and the actions are added unwrapped.
			final BGTableModel<?> model;
			if(component instanceof JTable) {
				TableModel tm = ((JTable)component).getModel();
				if(tm instanceof BGTableModel<?>) {
					model = (BGTableModel<?>)tm;
				} else {
					model = null;
				}
			} else {
				model = null;
			}
			
			for(Action a : actions) {
				if(model != null) { //если есть модель таблицы, делегируем
					// The wrapper swaps the event source for the model's selected row before
					// running the inherited handler, so a handler reached through a table menu
					// receives the row object instead of the menu item.
					a = new DelegateAction(a) {
						@Override
						public void actionPerformed(ActionEvent e) {
							e.setSource(model.getSelectedRow());
							super.actionPerformed(e);
						}
					};
				}
				// Set on the action actually placed in the menu, which is the wrapper when the
				// component is a table.
				a.putValue("Action.ParentComponent", comp);
				popupMenu.add(new JMenuItem(a));
			}
			return actions;
		}
		return actions;
	}

	/**
	 * Appends menu actions found in comp and its descendants to a caller-owned popup and returns
	 * how many were added, 0 when none match. A horizontal separator goes in first only when the
	 * popup already has items, so the new group is set apart from earlier entries.
	 */
	public static int buildPopupMenu(JPopupMenu popupMenu, JComponent comp, String prefix) {
		List<Action> actions = new ArrayList<Action>();
		buildMenu(comp, actions, prefix, "Action.MenuAction", true);

		if(actions.size() > 0) {
			if(popupMenu.getComponentCount() > 0) {
				popupMenu.add(new JSeparator(JSeparator.HORIZONTAL));
			}
			for(Action a : actions) {
				a.putValue("Action.ParentComponent", comp);
				popupMenu.add(new JMenuItem(a));
			}
		}
		return actions.size();
	}

	/**
	 * Recursive collector behind both popup builders. Only JPanel action maps are read; other
	 * containers are just passed through. A key is kept when its text starts with prefix (an empty
	 * prefix matches every key) and the action's actionType value is Boolean.TRUE; an action
	 * already in the list is skipped, so one action reachable from several panels appears once.
	 */
	private static void buildMenu(Container comp, List<Action> actions, String prefix, String actionType,
		boolean inChildren) {
		// A frame's own action map is not searched; going down, the walk starts at its content
		// pane instead.
		if(inChildren && (comp instanceof JFrame)) {
			comp = ((JFrame)comp).getContentPane();
		}

		if(comp instanceof JPanel) {
			JPanel c = (JPanel)comp;
			ActionMap map = c.getActionMap();
			if(map.keys() != null) {
				for(Object key : c.getActionMap().keys()) {
					if(key.toString().startsWith(prefix)) {
						Action action = c.getActionMap().get(key);
						if(!actions.contains(action) && Boolean.TRUE.equals(action.getValue(actionType))) {
							actions.add(action);
						}
					}
				}
			}
		} else if(comp == null) {
			return;
		}

		// Going down visits every Container child depth first; going up follows a single parent
		// chain, so the two modes never mix.
		if(inChildren) {
			int size = comp.getComponentCount();
			for(int i = 0; i < size; i++) {
				Component c = comp.getComponent(i);
				if(c instanceof Container)
					buildMenu((Container)c, actions, prefix, actionType, inChildren);
			}
		} else {
			buildMenu(comp.getParent(), actions, prefix, actionType, inChildren);
		}
	}

	/**
	 * Обрамляет компонент рамкой с заголовком.
	 * @param component
	 * обрамляемый компонент
	 * @param title
	 * заголовок рамки
	 * @param alwaysWrap
	 * поместить компонент в новую панель и обрамить её
	 * @return the j component
	 */
	public static JComponent wrapBorder(final JComponent component, final String title, boolean alwaysWrap) {
		// Both branches use the same compound border: a titled BGTitleBorder outside and an empty
		// inset of 0 top and 3 on left, bottom and right inside. With alwaysWrap the component is
		// placed in the centre of a new BorderLayout panel that carries the border, and the
		// component's own border is left untouched.
		if(alwaysWrap) {
			JPanel p = new JPanel(new BorderLayout());
			p.add(component, BorderLayout.CENTER);
			p.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(title),
				BorderFactory.createEmptyBorder(0, 3, 3, 3)));
			return p;
		} else {
			component.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(title),
				BorderFactory.createEmptyBorder(0, 3, 3, 3)));
			return component;
		}
	}

	public static JComponent wrapBorder(final JComponent component, final String title) {
		// Panels get the border directly; any other component, such as a table or text field, is
		// wrapped in a new panel first.
		return wrapBorder(component, title, !(component instanceof JPanel));
	}

	/**
	 * Same wrapping rule as wrapBorder, but with a plain 3-pixel empty border on all four sides
	 * and no title.
	 */
	public static JComponent wrapEmptyBorder(final JComponent component, boolean alwaysWrap) {
		if(alwaysWrap) {
			JPanel p = new JPanel(new BorderLayout());
			p.add(component, BorderLayout.CENTER);
			p.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			return p;
		} else {
			component.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			return component;
		}
	}

	public static JComponent wrapEmptyBorder(final JComponent component) {
		return wrapEmptyBorder(component, !(component instanceof JPanel));
	}

	/**
	 * Action value key; it is not read anywhere in this class.
	 */
	public static final String ACTION_EDITOR = "Action.Editor";
	
	public static void handleEdit(JTable table, final AbstractBGUPanel<?, ?> target) {
		handleEdit(null, table, target);
	}

	/**
	 * Wires a table to a panel's edit actions. With prefix "tariff" a double click runs
	 * "tariff.edit"; with a blank prefix it runs plain "edit". Ctrl+Enter, Ctrl+Insert and
	 * Ctrl+Delete call performAction with the source and the unprefixed names "edit", "new" and
	 * "delete". The event is consumed only when performAction returns true. The table's popup is
	 * then filled from the panel's menu actions.
	 */
	public static void handleEdit(final String prefix, final JTable table, final AbstractBGUPanel<?, ?> target) {
		String p;
		if(Utils.isBlankString(prefix)) {
			p = "";
		} else {
			p = prefix + ".";
		}
		
		final String prefix2 = p;

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A disabled table ignores double clicks, which is how edit mode below blocks
				// reopening the editor.
				if(e.getClickCount() == 2 && table.isEnabled()) {
					target.performAction(prefix2 + "edit");
				}
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The Ctrl check guards all three keys, so plain Enter, Insert and Delete reach
				// the table's normal key handling.
				if(((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0) && table.isEnabled()) {
					Object source;
					// The handler receives the selected row object when the table uses a
					// BGTableModel, and the JTable itself otherwise.
					TableModel tm = table.getModel();
					if(tm instanceof BGTableModel<?>) {
						source = ((BGTableModel<?>)tm).getSelectedRow();
					} else {
						source = table;
					}

					if(e.getKeyCode() == KeyEvent.VK_ENTER && target.performAction(source, "edit", "edit")) {
						e.consume();
					} else if(e.getKeyCode() == KeyEvent.VK_INSERT && target.performAction(source, "new", "new")) {
						e.consume();
					} else if(e.getKeyCode() == KeyEvent.VK_DELETE && target.performAction(source, "delete", "delete")) {
						e.consume();
					}
				}
			}
		});

		target.addPropertyChangeListener(new PropertyChangeListener() {
			private JPopupMenu menu;

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The table's enabled state is set to the old "edit" value: when edit turns from
				// false to true the table is disabled and its popup is stashed in menu, and when
				// it turns back the popup is restored and the table re-enabled. The old value is
				// unboxed directly, so it must be a non-null Boolean.
				if("edit".equals(evt.getPropertyName())) {
					if(((Boolean)evt.getOldValue())) {
						table.setComponentPopupMenu(menu);
					} else {
						if(table.getComponentPopupMenu() != null) {
							menu = table.getComponentPopupMenu();
							table.setComponentPopupMenu(null);
						}
					}
					table.setEnabled(((Boolean)evt.getOldValue()));
				}
			}
		});

		// A blank prefix filters popup actions by the table's component name; otherwise by the
		// prefix as given, without the trailing dot used for the double-click action.
		if(Utils.isBlankString(prefix)) {
			buildPopupMenu(table, target);
		} else {
			// при заданном префиксе действия фильтруются по этому префиксу
			buildPopupMenu(table, target, prefix, true);
		}
	}

	/**
	 * Simpler variant for BGUPanel: a double click or Ctrl+Enter runs one fixed action. Unlike the
	 * version above, it does not check whether the table is enabled and does not consume the key
	 * event.
	 */
	public static void handleEdit(JTable table, final BGUPanel target, final String action) {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					target.performAction(action);
				}
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0) {
					target.performAction(action);
				}
			}
		});
	}

	/**
	 * Подключает обновление данных на панели по событиям на компонентах.
	 * @param target
	 * цель выполнения действия "refresh"
	 * @param comps
	 * компоненты на которых нужно обрабатывать события
	 *
	 */
	public static void handleRefresh(final AbstractBGUPanel<?, ?> target, final Component... comps)
	{
		// Property-driven components, such as date pickers, trigger an asynchronous refresh only
		// when the changed property name occurs in the pipe-separated list; other property changes
		// are ignored.
		final PropertyChangeListener propertyListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if("date1|date2|toFirst|toLast|toPrev|toNext".contains(evt.getPropertyName()))
					target.performAction("refresh", "async");
			}
		};

		final ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				target.performAction("refresh", "async");
			}
		};

		// Buttons, combo boxes and text fields refresh on their action event; every other
		// component is watched through property changes instead.
		for(Component c : comps) {
			if(c instanceof JButton) {
				((JButton)c).addActionListener(actionListener);
			} else if(c instanceof JComboBox) {
				((JComboBox)c).addActionListener(actionListener);
			} else if(c instanceof JTextField) {
				((JTextField)c).addActionListener(actionListener);
			} else {
				c.addPropertyChangeListener(propertyListener);
			}
		}
	}

	/**
	 * Подключает обновление данных на панели по событиям на {@link BGEditor}.
	 * @param editor
	 * editor
	 * @param target
	 * объект, на котором вызывается метод action
	 */
	public static void handleEditorUpdate(BGEditor editor, Object target, String action) {
		// java.beans.EventHandler builds a proxy listener that invokes the member named by action
		// on target. It is attached to both the editor's "ok" and "delete" events.
		ActionListener listener = EventHandler.create(ActionListener.class, target, action);

		editor.addActionListener("ok", listener);
		editor.addActionListener("delete", listener);
	}

	/**
	 * Подключает обновление данных на панели по событиям на {@link BGEditor}.
	 * @param editor
	 * editor
	 * @param parent
	 * цель выполнения действия action
	 */
	public static void handleEditorUpdate(final BGEditor editor, final AbstractBGUPanel<?, ?> parent,
		final String action) {
		// The parent's action runs only when the editor reports it is no longer in edit mode after
		// "ok" or "delete".
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!editor.isEdit()) {
					parent.performAction(action);
				}
			}
		};
		editor.addActionListener("ok", listener);
		editor.addActionListener("delete", listener);
	}

	/**
	 * Same as the overload above, but the action is run on the editor itself.
	 */
	public static void handleEditorUpdate(final BGEditor editor, final String action) {
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!editor.isEdit()) {
					editor.performAction(action);
				}
			}
		};
		editor.addActionListener("ok", listener);
		editor.addActionListener("delete", listener);
	}

	/**
	 * Shows a Yes/No dialog titled "Удаление" and returns true only for Yes; closing the dialog or
	 * choosing No gives false. An IdTitle is shown by its title, anything else through toString,
	 * so toDelete must not be null. With what "тариф" and title "Base" the text reads: Вы
	 * действительно хотите удалить тариф "Base"?
	 */
	public static boolean confirmDelete(String what, Object toDelete) {
		String name;
		if(toDelete instanceof IdTitle) {
			name = ((IdTitle)toDelete).getTitle();
		} else {
			name = toDelete.toString();
		}

		if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить " + (what != null? what + " \"" : "\"") + name + "\"?",
			"Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}
	
	/**
	 * General Yes/No confirmation whose text is what, then the quoted name if any, then a question
	 * mark; a null b leaves the name out, so "Сохранить" with null asks "Сохранить?". Returns true
	 * only for Yes.
	 */
	public static boolean confirm(String what, Object b) {
		String name = null;
		
		if(b instanceof IdTitle) {
			name = ((IdTitle)b).getTitle();
		} else if(b != null){
			name = b.toString();
		}

		if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), what + (name != null? " \"" + name + "\"" : "") + "?",
			"Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}

	public static boolean confirmDelete(Object toDelete) {
		return confirmDelete(null, toDelete);
	}

	public static void error(String what) {
		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), what, "Ошибка", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Runs action on target whenever the named property changes; a null newValue means every
	 * change counts, otherwise only changes whose new value equals it.
	 */
	public static void handlePropertyChanged(Component c, String propertyName, final BGUPanel target, final String action, final Object newValue) {
		c.addPropertyChangeListener(propertyName, new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(newValue == null || newValue.equals(evt.getNewValue())) {
					target.performAction(action);
				}
			}
		});
	}

	/**
	 * Adds a button for each action that findActions returns, in discovery order. After a run of
	 * new/edit/delete buttons, one separator goes before the next other action: [new, edit, print]
	 * gives new, edit, separator, print. Edit buttons are made non-focusable so pressing them does
	 * not move keyboard focus away from the table or field being edited.
	 */
	public static void buildToolBar(DialogToolBar toolBar, JComponent comp) {
		boolean wasEditActions = false;

		for(Action a : findActions(comp)) {
			if(wasEditActions && !editActions.contains(a.getValue(Action.ACTION_COMMAND_KEY))) {
				wasEditActions = false;
				toolBar.addSeparator();
			}

			JButton b = toolBar.addButton(a);
			if(editActions.contains(a.getValue(Action.ACTION_COMMAND_KEY))) {
				b.setFocusable(false);
				wasEditActions = true;
			}
		}
	}

	/**
	 * The LinkedHashMap keeps the first position of each key, while a later component with the
	 * same key replaces its action in place. The result therefore has one action per key, parents
	 * before children.
	 */
	public static List<Action> findActions(JComponent comp) {
		Map<Object, Action> result = new LinkedHashMap<Object, Action>();
		findActions(comp, result);
		return new ArrayList<Action>(result.values());
	}
	
	/**
	 * Command keys grouped together on toolbars; buildToolBar places a separator after them.
	 */
	private static Set<Object> editActions = new HashSet<Object>(Arrays.asList(new String[] { "new",
		"edit", "delete" }));
	/**
	 * Keys left out of toolbars by findActions, together with any key starting with "common.".
	 */
	private static Set<Object> defaultActions = new HashSet<Object>(Arrays.asList(new String[] { "ok",
		"refresh", "open", "close" }));

	/**
	 * Рекурсивно проходит по всем дочерним компонентам comp и собирает объекты типа Action из actionMap
	 * @param comp
	 * где ищем
	 * @param result
	 * найденные Action по ключам
	 */
	private static void findActions(JComponent comp, Map<Object, Action> result) {
		ActionMap actionMap = comp.getActionMap();
		if(actionMap != null && actionMap.keys() != null) {
			for(Object key : actionMap.keys()) {
				if(!defaultActions.contains(key) && !key.toString().startsWith("common.")) {
					result.put(key, actionMap.get(key));
				}
			}
		}

		int size = comp.getComponentCount();
		for(int i = 0; i < size; i++) {
			Component c = comp.getComponent(i);
			if(c instanceof JComponent)
				findActions((JComponent)c, result);
		}
	}

	/**
	 * Bindings go into comp's WHEN_IN_FOCUSED_WINDOW input map, so they fire wherever focus is
	 * inside that window. Ctrl+1 to Ctrl+8 open menus 0 to 7, Ctrl+F4 closes the selected tab, and
	 * Alt+] and Alt+[ cycle tabs in whichever tabbed pane holds focus.
	 */
	public static void bindMenuKeyStrokes(ParameterMap setup, final JComponent comp, final JMenuBar menuBar,
		final JTabbedPane tabbedPane)
	{
		// These focus traversal keys are set on the current KeyboardFocusManager, so they become
		// the default for the whole application, not just comp.
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		kfm.setDefaultFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, Collections.singleton(KeyStroke
			.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK)));
		kfm.setDefaultFocusTraversalKeys(KeyboardFocusManager.DOWN_CYCLE_TRAVERSAL_KEYS, Collections
			.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK)));

		InputMap inputMap = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK), "menu0");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK), "menu1");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK), "menu2");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK), "menu3");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_DOWN_MASK), "menu4");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.CTRL_DOWN_MASK), "menu5");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK), "menu6");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.CTRL_DOWN_MASK), "menu7");

		ActionMap actionMap = comp.getActionMap();
		// Each instance stores its menu index as the "menu" value. It clicks that menu only when
		// the bar has more menus than the index, so Ctrl+8 on a bar with 5 menus does nothing.
		class MenuAction extends BGUAction
		{
			public MenuAction(int menu) {
				super(null, null);
				putValue("menu", menu);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Integer num = (Integer)getValue("menu");
				if(menuBar.getMenuCount() > num) {
					menuBar.getMenu(num).doClick();
				}
			}
		};
		actionMap.put("menu0", new MenuAction(0));
		actionMap.put("menu1", new MenuAction(1));
		actionMap.put("menu2", new MenuAction(2));
		actionMap.put("menu3", new MenuAction(3));
		actionMap.put("menu4", new MenuAction(4));
		actionMap.put("menu5", new MenuAction(5));
		actionMap.put("menu6", new MenuAction(6));
		actionMap.put("menu7", new MenuAction(7));
		actionMap.put("menu8", new MenuAction(8));

		// With comp's action map as parent, keys missing from the tabbed pane's or menu bar's own
		// maps fall back to the actions registered here.
		tabbedPane.getActionMap().setParent(actionMap);
		menuBar.getActionMap().setParent(actionMap);

		// закрытие текущей вкладки
		actionMap.put("tab.close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selected index is -1 when nothing is selected, so both checks are needed
				// before removing.
				if(tabbedPane.getTabCount() > 0 && tabbedPane.getSelectedIndex() >= 0) {
					tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
				}
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK), "tab.close");

		// Wraps around: with 3 tabs and index 2 selected, the next tab is 0. A null pane or no
		// selection leaves it as it is. Subclasses override getTabbedPane to pick the pane at run
		// time.
		class NextAction extends AbstractAction
		{
			protected JTabbedPane getTabbedPane() {
				return tabbedPane;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				JTabbedPane tabbedPane = getTabbedPane();
				if(tabbedPane == null)
					return;

				int tabCount = tabbedPane.getTabCount();
				int selected = tabbedPane.getSelectedIndex();

				if(tabCount > 0 && selected >= 0) {
					if(selected == tabCount - 1) {
						tabbedPane.setSelectedIndex(0);
					} else {
						tabbedPane.setSelectedIndex(selected + 1);
					}
				}
			}
		}

		// следующая вкладка
		actionMap.put("tab.switch.next", new NextAction());

		// Mirror of NextAction: from index 0 with 3 tabs it moves to index 2.
		class PrevAction extends AbstractAction
		{
			protected JTabbedPane getTabbedPane() {
				return tabbedPane;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				JTabbedPane tabbedPane = getTabbedPane();
				if(tabbedPane == null)
					return;

				int tabCount = tabbedPane.getTabCount();
				int selected = tabbedPane.getSelectedIndex();

				if(tabCount > 0 && selected >= 0) {
					if(selected == 0) {
						tabbedPane.setSelectedIndex(tabCount - 1);
					} else {
						tabbedPane.setSelectedIndex(selected - 1);
					}
				}
			}
		}

		// предыдущая вкладка
		actionMap.put("tab.switch.prev", new PrevAction());

		// очередь выбранных вкладок, последняя выбранная в конце
		final LinkedList<Component> queue = new LinkedList<Component>();
		// When a tab leaves the pane it is dropped from the queue and the most recently selected
		// remaining tab is shown. For example, selecting A, B then C gives [A, B, C], and closing
		// C brings back B instead of the pane's default choice.
		tabbedPane.addContainerListener(new ContainerAdapter() {
			@Override
			public void componentRemoved(ContainerEvent e) {
				queue.remove(e.getChild());
				// после удаления выбираем последнюю выбранную вкладку
				if(queue.size() > 0) {
					tabbedPane.setSelectedComponent(queue.getLast());
				}
			}
		});
		// Moves the newly selected tab to the tail of the queue. A selection change seen while a
		// queued tab has already left the pane is ignored, so the pane's own pick during a removal
		// is not recorded as a user choice before componentRemoved restores the queue's.
		tabbedPane.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {

				// пока в очереди есть удалённые компоненты, очередь не обновляется
				for(Component tabComponent : queue) {
					if(tabbedPane.indexOfComponent(tabComponent) == -1) {
						return;
					}
				}

				Component c = tabbedPane.getSelectedComponent();
				if(c != null) {
					queue.remove(c);
					queue.add(c);
				}
			}
		});
		// Targets the nearest JTabbedPane above the focus owner rather than the main pane, so
		// nested tab sets can be cycled. With no focus owner or no enclosing pane the result is
		// null and the action does nothing.
		actionMap.put("tab.current.switch.next", new NextAction() {
			@Override
			protected JTabbedPane getTabbedPane() {
				Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				while(c != null) {
					if(c instanceof JTabbedPane) {
						break;
					}
					c = c.getParent();
				}
				return (JTabbedPane)c;
			}
		});
		actionMap.put("tab.current.switch.prev", new PrevAction() {
			@Override
			protected JTabbedPane getTabbedPane() {
				Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				while(c != null) {
					if(c instanceof JTabbedPane) {
						break;
					}
					c = c.getParent();
				}
				return (JTabbedPane)c;
			}
		});

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.prev");
	}

	/**
	 * Recurses through panels and into a scroll pane's view, enabling or disabling only text
	 * components, combo boxes, labels, buttons and BGMaskTextField. Any other component type is
	 * left unchanged, and so are its children unless it is a JPanel.
	 */
	public static void setEnabled(Component component, boolean enabled) {

		if(component instanceof JTextComponent || component instanceof JComboBox
			|| component instanceof JLabel || (component instanceof AbstractButton)) {
			component.setEnabled(enabled);
		} else if(component instanceof JScrollPane) {
			JScrollPane scroll = (JScrollPane)component;
			setEnabled(scroll.getViewport().getView(), enabled);
		} else if(component instanceof BGMaskTextField) {
			((BGMaskTextField)component).setEnabled(enabled);
		} else if(component instanceof JPanel) {
			JPanel panel = (JPanel)component;
			int size = panel.getComponentCount();
			for(int i = 0; i < size; i++) {
				setEnabled(panel.getComponent(i), enabled);
			}
		}
	}

	/**
	 * Text components are emptied. An editable combo has its editor text emptied. A non-editable
	 * combo with items is set to its first item, and an empty one is left alone. Other component
	 * types are ignored.
	 */
	public static void clearFields(JComponent... comps) {
		for(JComponent comp : comps) {
			if(comp instanceof JTextComponent) {
				((JTextComponent)comp).setText("");
			} else if(comp instanceof JComboBox) {
				JComboBox combo = (JComboBox)comp;
				if(combo.isEditable()) {
					Component editor = combo.getEditor().getEditorComponent();
					if(editor instanceof JTextComponent) {
						((JTextComponent)editor).setText("");
					}
				} else if(combo.getItemCount() > 0){
					combo.setSelectedIndex(0);
				}
			}
		}
	}
}
