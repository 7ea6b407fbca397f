/*
 * Builds Swing actions that carry a command key, a display name and optionally an accelerator, an
 * icon and boolean marker properties, leaving actionPerformed to subclasses. Constructors that
 * take a component also install the action in that component's ActionMap under its command key.
 * They keep any action they displace under ACTION_OVERRIDEN and bind the accelerator in the
 * component's input map, so the keystroke fires the action. newAction adapts a plain
 * ActionListener to this type with the same registration.
 */
package ru.seltevo.common.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class BGUAction extends AbstractAction {
	private static final long serialVersionUID = 1114717135094906429L;
	
	/**
	 * These command keys are used as ActionMap keys by init. Two actions built with the same
	 * command on one component therefore replace each other, and the later one keeps the earlier
	 * under ACTION_OVERRIDEN.
	 */
	public static final String NEW = "new";
	public static final String EDIT = "edit";
	public static final String DELETE = "delete";
	public static final String REFRESH = "refresh";
	public static final String MOVE_UP = "move_up";
	public static final String MOVE_DOWN = "move_down";
	public static final String OK = "ok";
	
	/**
	 * Свойство, устанавливаемое в value действия, помечающее, что это действие - это пункт меню
	 */
	public static final String MENU_ACTION = "Action.MenuAction";

	/**
	 * Свойство, устанавливаемое в value действия, указывающее его на действие, 
	 * которое используется для редактирования текущего (если присутствует)
	 */
	public static final String ACTION_EDITOR = "Action.Editor";
	
	/**
	 * Свойство, устанавливаемое в value действия, указывающее его на действие, 
	 * которое было переопределено данной конкретной реализацией действия  
	 */
	public static final String ACTION_OVERRIDEN = "Action.Overriden";
	
	/**
	 * Свойство, устанавливаемое в value действия, указывающее его на родительский компонент, 
	 * содержащий действие 
	 */
	public static final String PARENT_COMPONENT = "Action.ParentComponent";
	
	public BGUAction(String actionCommand, String name) {
		super(name);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		// A null component makes init register nothing, so the action is only configured.
		init(null, actionCommand, null);
	}

	
	public BGUAction(String actionCommand, String name, KeyStroke accelerator) {
		super(name);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		putValue(Action.ACCELERATOR_KEY, accelerator);
		init(null, actionCommand, accelerator);
	}
	
	public BGUAction(String actionCommand, String name, Icon icon) {
		super(name, icon);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		init(null, actionCommand, null);
	}
	
	public BGUAction(String actionCommand, String name, KeyStroke accelerator, Icon icon) {
		super(name, icon);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		putValue(Action.ACCELERATOR_KEY, accelerator);
		init(null, actionCommand, accelerator);
	}

	
	public BGUAction(JComponent comp, String actionCommand, String name, String... markers) {
		super(name);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		// Each marker name, for example MENU_ACTION, becomes a property whose value is Boolean
		// true; an empty markers array adds none.
		for (String marker : markers) {
			putValue(marker, true);
		}
		init(comp, actionCommand, null);
	}


	public BGUAction(JComponent comp, String actionCommand, String name, KeyStroke accelerator, String... markers) {
		super(name);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		putValue(Action.ACCELERATOR_KEY, accelerator);
		for (String marker : markers) {
			putValue(marker, true);
		}
		init(comp, actionCommand, accelerator);
	}

	
	public BGUAction(JComponent comp, String actionCommand, String name, Icon icon, String... markers) {
		super(name, icon);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		for (String marker : markers) {
			putValue(marker, true);
		}
		init(comp, actionCommand, null);
	}

	
	public BGUAction(JComponent comp, String actionCommand, String name, KeyStroke accelerator, Icon icon, String... markers) {
		super(name, icon);
		putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		putValue(Action.ACCELERATOR_KEY, accelerator);
		for (String marker : markers) {
			putValue(marker, true);
		}
		init(comp, actionCommand, accelerator);
	}

	
	/**
	 * Runs from every constructor after the properties are set. With a component, it stores any
	 * action already bound to the command under ACTION_OVERRIDEN and then puts itself under the
	 * same key; the lookup must come before the put or it would find itself. A non-null
	 * accelerator is mapped to the command in the map from getInputMap(), which is the
	 * focused-component map.
	 */
	protected void init(JComponent comp, String actionCommand, KeyStroke accelerator) {
		if (comp != null) {
			Action current = comp.getActionMap().get(actionCommand);
			if (current != null) {
				putValue(ACTION_OVERRIDEN, current);				
			}
			comp.getActionMap().put(actionCommand, this);
			
			if (accelerator != null) {
				comp.getInputMap().put(accelerator, actionCommand);	
			}
		}
	}

	protected Action getParentAction(JComponent comp) {
		// Looks up this action's command in the parent of the component's ActionMap, skipping the
		// component's own map; the map must have a parent.
		return comp.getActionMap().getParent().get(getValue(Action.ACTION_COMMAND_KEY));
	}
	
	@Override
	abstract public void actionPerformed(ActionEvent e);

	
	
	
	public static BGUAction newAction(JComponent comp, String actionCommand, String name, final ActionListener l, String... markers) {
		return new BGUAction(comp, actionCommand, name, markers) {
			@Override
			public void actionPerformed(ActionEvent e) {
				l.actionPerformed(e);
			}
		};
	}	
}
