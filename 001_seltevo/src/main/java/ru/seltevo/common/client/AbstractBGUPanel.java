/*
 * Base Swing panel that builds its contents lazily and sends actions through one error-handling
 * path. When the panel first gets a parent, buildAsync runs build unless the panel's BGEditor
 * client property is TRUE. build calls init once and then the subclass's jbInit, while jbInited
 * and worker keep the build from running twice. The context comes from a constructor or from
 * ancestors via getContext. DefaultAction subclasses run through the panel's actionPerformed, so
 * their exceptions reach processException, and performAction finds actions by name here or in
 * nested components.
 */
package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Абстрактный базовый класс для создания панелей.
 */
public abstract class AbstractBGUPanel<C, P extends AbstractBGUPanel<C, P>> extends JPanel
{
    private static final long serialVersionUID = 1L;
    
    // константы с именами дефолтных actions
    public static final String NEW     = "new";
    public static final String EDIT    = "edit";
    public static final String DELETE  = "delete";
    public static final String REFRESH = "refresh";
    public static final String MOVE_UP = "move_up";
    public static final String MOVE_DOWN = "move_down";
    
    public static final String OK = "ok";
    public static final String CLOSE = "close";

    public static final Icon ICON_NEW     = ClientUtils.getIcon("item_add");
    public static final Icon ICON_EDIT    = ClientUtils.getIcon("item_edit");
    public static final Icon ICON_DELETE  = ClientUtils.getIcon("item_delete");
    public static final Icon ICON_REFRESH = ClientUtils.getIcon("refresh");

    /**
     * Cached context, set by a constructor or filled in by getContext; it is resolved again on
     * each call while it stays null.
     */
    private C context;
    /**
     * Context captured on the calling thread before a background Worker starts; volatile so the
     * worker thread sees the value written here.
     */
    private volatile C initContext;

    /**
     * Base for panel actions: initialization calls the panel's initAction hook, and execution goes
     * through the panel's actionPerformed. Subclasses implement actionPerformedImpl and may throw
     * from it.
     */
    public abstract class DefaultAction extends BGUAction {

        private static final long serialVersionUID = 1114717135094906429L;

        public DefaultAction( String actionName, String name ) {
            super( AbstractBGUPanel.this, actionName, name );
        }

        public DefaultAction( String actionName, String name, KeyStroke accelerator ) {
            super( AbstractBGUPanel.this, actionName, name, accelerator );
        }

        public DefaultAction( String actionName, String name, Icon smallIcon ) {
            super( AbstractBGUPanel.this, actionName, name, smallIcon );
        }

        public DefaultAction( String actionName, String name, KeyStroke accelerator, Icon smallIcon ) {
            super( AbstractBGUPanel.this, actionName, name, accelerator, smallIcon );
        }
        
        public Action getParentAction() {
        	return getParentAction(AbstractBGUPanel.this);
        }
        
        @Override
        protected void init(JComponent panel, String name, KeyStroke accelerator) {
            super.init(panel, name, accelerator);
            initAction(this, name, accelerator);
        }
        
        @Override
    	public void actionPerformed(ActionEvent e) {
        	AbstractBGUPanel.this.actionPerformed(this, e);
        }
        
        public abstract void actionPerformedImpl(ActionEvent e) throws Exception;
    }

    public abstract class MenuAction extends DefaultAction {

        private static final long serialVersionUID = 1114717135094906428L;
        
        public MenuAction( String actionName, String name ) {
            super( actionName, name );
        }

        public MenuAction( String actionName, String name, KeyStroke accelerator ) {
            super( actionName, name, accelerator );
        }

        public MenuAction( String actionName, String name, Icon smallIcon ) {
            super( actionName, name, smallIcon );
        }

        public MenuAction( String actionName, String name, KeyStroke accelerator, Icon smallIcon ) {
            super( actionName, name, accelerator, smallIcon );
        }
        
        @Override
        protected void init(JComponent panel, String name, KeyStroke accelerator) {
        	// Set before super.init so the flag is already present when initAction runs for this
        	// action.
        	putValue("Action.MenuAction", true);
        	super.init(panel, name, accelerator);
        }
    }
    
    /**
     * Work is split into doInBackground and done. With the event command "async" the work runs on
     * a SwingWorker thread and done later runs on the event thread; otherwise both run in turn on
     * the caller's thread.
     */
    public abstract class AsyncAction<B> extends DefaultAction {

        private static final long serialVersionUID = 1114717135094906428L;

        public AsyncAction( String actionName, String name ) {
            super( actionName, name );
        }

        public AsyncAction( String actionName, String name, KeyStroke accelerator ) {
            super( actionName, name, accelerator );
        }

        public AsyncAction( String actionName, String name, Icon smallIcon ) {
            super( actionName, name, smallIcon );
        }

        public AsyncAction( String actionName, String name, KeyStroke accelerator, Icon smallIcon ) {
            super( actionName, name, accelerator, smallIcon );
        }
        
        @Override
        protected void init(JComponent panel, String name, KeyStroke accelerator) {
        	putValue("Action.MenuAction", true);
        	super.init(panel, name, accelerator);
        }
        
        protected abstract B doInBackground() throws Exception;
        
        protected abstract void done( B value ) throws Exception;

        @Override
        public void actionPerformedImpl( ActionEvent event ) throws Exception {

        	if ("async".equals(event.getActionCommand())) {
        		new SwingWorker<B, Void>() {
        			@Override
        			protected B doInBackground() throws Exception {
        				return AsyncAction.this.doInBackground();
        			}
        			
        			@Override
        			protected void done() {
        				try {
							AsyncAction.this.done(get());
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							// get wraps a failure of doInBackground in ExecutionException, so
							// unwrapping hands the original exception to processException; an
							// exception thrown by done itself is caught by the last clause.
							processException(e.getCause());
						} catch (Exception e) {
							processException(e);
						}
        			}
        		}.execute();
        	} else
        		done(doInBackground());
        }
    }
    
    protected void initAction(DefaultAction action, String name, KeyStroke accelerator) {
    	
    }
    
    /**
     * Single dispatch point for DefaultAction: any exception from actionPerformedImpl goes to
     * processException instead of escaping to Swing.
     */
    protected void actionPerformed(DefaultAction action, ActionEvent e) {
    	try {
			action.actionPerformedImpl(e);
		} catch (Exception ex) {
			processException(ex);
		}
	}
    
    protected void processException(Throwable e) {
    	e.printStackTrace();
    }

	public AbstractBGUPanel() {
		init0();
	}

	public AbstractBGUPanel(LayoutManager layout) {
		super(layout);
		init0();
	}
	public AbstractBGUPanel(C context) {
		this.context = context;
		init0();
	}
	
	public AbstractBGUPanel(LayoutManager layout, C context) {
		super(layout);
		this.context = context;
		init0();
	}
	
	/**
	 * Builds the panel on a SwingWorker thread. Exceptions from the build hooks are printed and
	 * the panel is still returned, and done then marks the panel built, clears worker and
	 * validates on the event thread.
	 */
	class Worker extends SwingWorker<P, Object> {
		@Override
		protected P doInBackground() throws Exception {
			try {
				beforeAsyncJbInit(initContext);
				jbInit();
				afterAsyncJbInit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return (P) AbstractBGUPanel.this;
		}
		
		@Override
		protected void done() {
			jbInited = true;
			worker = null;
			validate();
		}
	}

	private void init0() {
		// The component name is the simple class name with a lowercase first letter, e.g.
		// "UserListPanel" becomes "userListPanel"; an anonymous class's empty simple name is kept
		// as is.
		String name = getClass().getSimpleName();
		name = (name == null || name.length() == 0) ? name : name.substring(0, 1)
				.toLowerCase() + name.substring(1);
		setName(name);
		
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED) {
					// Compared with ==, so this branch runs only when PARENT_CHANGED is the only
					// flag set in the event.
					if (e.getChangeFlags() == HierarchyEvent.PARENT_CHANGED) {
						if (!jbInited && !Boolean.TRUE.equals(getClientProperty(BGEditor.class)))
							buildAsync();
					} else if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED
							&& e.getChanged().isVisible()) {
						if (!jbInited)
							removeHierarchyListener(this);
						shownNotify();
					}
						
				}
			}
		});
	}
	

	protected abstract void jbInit();
	protected void shownNotify() {}

    /**
     * inited makes initActions run at most once, however often build or buildAsync call init.
     */
    protected void init() {
    	if (!inited) {
    		inited = true;
    		initActions();
    	}
    }
 
    protected void beforeAsyncJbInit(C initContext) {
	}

	protected void afterAsyncJbInit() {
	}

	private volatile boolean jbInited = false, inited = false;
	private Future<P> worker = null;

    protected void initActions() {
    }
    
	protected Action newAction(String name, String message, final ActionListener l) {
		return new DefaultAction(name, message) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				l.actionPerformed(e);
			}
		};
	}

	/**
	 * Resolves the context once and caches it. A constructor-supplied value wins; otherwise it
	 * adopts the context of the first AbstractBGUPanel ancestor, or of the first other ancestor
	 * for which innerGetContext returns non-null. At the top of the tree innerGetContext(null)
	 * decides. Inside a JScrollPane that sits in a panel, the viewport and scroll pane are asked
	 * first, then the outer panel supplies its context.
	 */
	public C getContext() {
		if (context != null)
			return context;
		
		Container parent = this;
		do {
			parent = parent.getParent();
			
			if (parent == null) {
				context = innerGetContext(null);
				break;
			}
			
			if (parent instanceof AbstractBGUPanel) {
				context = (C) ((AbstractBGUPanel) parent).getContext();
				break;
			} else if ((context = innerGetContext(parent)) != null)
				break;
		} while (true);
		
		return context;
	}

	protected C innerGetContext(Container parent) {
		return null;
	}

	/**
	 * With no pending worker, builds on the calling thread and marks the panel built even if
	 * jbInit threw; with a worker pending, blocks until that build finishes.
	 */
	protected void build() {
		if (jbInited)
			return;
		
		if (worker == null) {
			try {
				init();
				jbInit();
				validate();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			jbInited = true;
		} else
			try {
				worker.get();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
	
	/**
	 * build runs first, so when no worker is pending the panel is built synchronously, and a
	 * completed Future returning this panel is stored and returned.
	 */
	protected Future<P> buildAsync() {
		build();
		if (jbInited)
			return worker = new Future<P>() {
				public boolean cancel(boolean mayInterruptIfRunning) {
					return false;
				}
				
				public P get() throws InterruptedException, ExecutionException {
					return (P) AbstractBGUPanel.this;
				}
				
				public P get(long timeout, TimeUnit unit) throws InterruptedException,
						ExecutionException, TimeoutException {
					return (P) AbstractBGUPanel.this;
				}
				
				public boolean isCancelled() {
					return false;
				}
				
				public boolean isDone() {
					return true;
				}
			};
		else if (worker == null) {
			// The context is resolved here, before the worker starts, so the worker reads it from
			// initContext instead of calling getContext.
			init();
			initContext = getContext();
			Worker w = new Worker();
			w.execute();
			worker = w;
		} 
		
		return worker;
	}
	
	protected void performActionClose() {
		// Requires an action registered under CLOSE in the action map.
		getActionMap().get(CLOSE).actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CLOSE));
	}
	
	protected void performActionOpen() {
		getActionMap().get("open").actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "open"));
	}
	
	public boolean performAction(String name) {
		return performAction(name, name);
	}
	
	/**
	 * Reports failure with a message dialog when no action by that name exists in this panel or in
	 * its nested components.
	 */
	protected boolean performAction(String name, String command) {
		if (!performAction(null, name, command)) {
			JOptionPane
					.showMessageDialog(
							this,
							"Операция недоступна",
							"Сообщение",
							JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	public boolean performAction(Object sourse, String name, String command) {
		Action a = getActionMap().get(name);

		if (a != null) {
			if (sourse == null) sourse = this;
			a.actionPerformed(new ActionEvent(sourse, ActionEvent.ACTION_PERFORMED, command));
			return true;
		}
		
		if (performActionDeep(this, name, command))
			return true;
		
		return false;
	}
	
	/**
	 * Depth-first search of child components in order. Subtrees under a GroupParent are skipped,
	 * and nested AbstractBGUPanels are searched through their own performAction, which checks
	 * their action map first. The first match stops the search.
	 */
	private boolean performActionDeep(JComponent comp, String name, String command) {
		for (Component c : comp.getComponents())
			if (!(c instanceof GroupParent))
				if (c instanceof AbstractBGUPanel) {
					if (((AbstractBGUPanel) c).performAction(null, name, command))
						return true;
				} else if (c instanceof JComponent)
					if (performActionDeep((JComponent) c, name, command))
						return true;
		
		return false;
	}
}
