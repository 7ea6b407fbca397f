/*
 * Builds and runs the main window of the billing client. main applies font and look-and-feel
 * settings and constructs ShellFrame. The constructor shows a splash dialog, builds the menu,
 * toolbar and tab pane, makes the window visible and then opens the login dialog through auth.
 * auth and switchServer make a server active in DBInfoManager, clear and reload the tabs, redraw
 * the menu and toolbar from that server's data, and fire the plugin OnStop and OnStart points
 * around the switch. The static shellFrame field lets close and getFrame reach the single window
 * from anywhere, and the plugin manager is called at init, login, server switch and close.
 */
package seltevo.billing;

import seltevo.billing.common.BGException;
import seltevo.billing.common.VersionInfo;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.UserAuth;
import seltevo.billing.module.common.AboutDialog;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGFrame;
import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.module.common.ServerCommandWorker;
import seltevo.billing.module.common.UniToolBar;
import seltevo.billing.module.common.Updater;
import seltevo.billing.module.common.event.UpdateMenuTolbarEvent;
import seltevo.billing.module.contract.ContractTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.plaf.metal.OceanTheme;
import javax.xml.ws.soap.SOAPFaultException;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGMenuBar;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnDestroyClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnInitClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStart;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.LookAndFeelUtils;

/**
 * Главный класс билинга.
 */
public class ShellFrame extends BGFrame {
    /**
     * Filled from the active server's menu node in setBarData; until then it has no
     * server-specific items.
     */
    private BGMenuBar menuBar;
    /**
     * Built hidden in jbInit and shown only once setBarData has loaded a server's toolbar data.
     */
    private UniToolBar toolBar;
    /**
     * Cleared on every login or server switch, then refilled by DBInfoManager.loadTabs in
     * addjustFrame.
     */
    private ContractTabbedPane tabbedPane;
    /**
     * Set in the constructor before jbInit and auth run, so getFrame and the static close methods
     * can use it during startup.
     */
    private static ShellFrame shellFrame;

    /**
     * User-config keys whose values override the Alt+N, Alt+D and Alt+E defaults bound in
     * setHotkeys.
     */
    private static final String HOT_KEY_GLOBAL_ADD = "hotkey.global.add";
    private static final String HOT_KEY_GLOBAL_DELETE = "hotkey.global.delete";
    private static final String HOT_KEY_GLOBAL_EDIT = "hotkey.global.edit";

    /**
     * Конструктор главного окна
     *
     */
    public ShellFrame(ClientSetup clientSetup) {
        // Must be assigned first: jbInit, the catch block below and later setup lookups all read
        // this inherited field.
        setup = clientSetup; // Настройки

        BGDialog dialog = null;
        try {
            // The non-modal splash stays on screen while plugins and components are built and is
            // disposed after the try, even when initialisation fails.
            dialog = new AboutDialog(null, false); // Приветственное окошко
            
            // Plugins are initialised before the window exists, so the OnInitClient points queried
            // after setVisible can be found.
            BGPluginManagerClient.getManager_2().init();
            shellFrame = this;
            // Other code can fetch an empty XML document with a single "data" root from the setup
            // under the key "doc".
            Document doc = XMLUtils.newDocument();
            Element data = doc.createElement("data");
            doc.appendChild(data);
            setup.putObject("doc", doc);

            jbInit(); // Главная инициализация
        } catch (Exception e) {
            e.printStackTrace();
            // Если при запуске произошла ошибка, то следует переопределить настроечный файл на значения "по умолчанию"
            setup.getUserConfig().set(LookAndFeelUtils.class.getName()+".laf", setup.get("look.and.feel.default", ""));
            setup.getUserConfig().set(LookAndFeelUtils.class.getName()+".lafTheme", setup.get("look.and.feel.default.theme", ""));
            setup.saveUserConfig();
            JOptionPane.showMessageDialog(this, "При запуске клиента произошла ошибка.\nУстановлен вид и поведение по умолчанию. Требуется перезапуск.", "Сообщение", JOptionPane.ERROR_MESSAGE);
        }

        // Null only if the AboutDialog constructor itself threw.
        if (dialog != null)
            dialog.dispose();

        Dimension screenSize = getToolkit().getScreenSize(); // получаем размеры экрана
        setLocation(0, 0);  // позиционируем окно в левый верхний угол экрана
        // Fills the screen except a 30-pixel strip at the bottom; a 1920x1080 screen gives a
        // 1920x1050 window when maximising is not supported.
        setSize(screenSize.width, screenSize.height - 30);
        if (getToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
            setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        setVisible(true);
        
        // Runs after setVisible, so plugins can rely on the frame being shown.
        for (OnInitClient p : BGPluginManagerClient.getManager_2().getInvokeablePoints(OnInitClient.class, false)) {
            p.onInitClient();
        }
        
        // Opens the login dialog with no preselected server; cancelling it with no active server
        // ends the program through close().
        auth(null);

        // Installed for the whole JVM. A SOAP fault or a BGException gets a dialog and no stack
        // trace; an Error gets a dialog and its trace is also printed; any other throwable, except
        // ThreadDeath, is only printed to stderr.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (e instanceof SOAPFaultException) {
                    String message = ((SOAPFaultException) e).getFault().getFaultString();
                    // The fault string falls back to the cause's message, then to a class name.
                    // For example, an empty fault string with a cause that has no message shows
                    // the cause's class name, and with no cause it shows the SOAPFaultException
                    // class name.
                    if (Utils.isEmptyString(message) && e.getCause() != null)
                        message = e.getCause().getLocalizedMessage();
                    if (Utils.isEmptyString(message))
                        message = (e.getCause() != null ? e.getCause() : e).getClass().getName();

                    JOptionPane.showMessageDialog(ShellFrame.this, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                } else if (e instanceof BGException) {
                    JOptionPane.showMessageDialog(ShellFrame.this, e.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                } else if (e instanceof Error) {
                    JOptionPane.showMessageDialog(ShellFrame.this, e.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                }
                // ThreadDeath is excluded, so stopped threads leave no trace in stderr.
                if (!(e instanceof ThreadDeath)) {
                    System.err.print("Exception in thread \"" + t.getName() + "\" ");
                    e.printStackTrace(System.err);
                }
            }
        });
        
        // Also runs on System.exit from close(), so onShellFrameShutdown is reached on both the
        // window-close path and the menu-close path.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                onShellFrameShutdown();
            }
        });
        // Done after login, so the first toolbar refresh comes from auth itself and not from an
        // event.
        subcribeEvents();
        
    	// установка handler для доступа к ресурсам через веб сервер
    	System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");
    }
    
    /**
     * Обработка событий
     */
    private void subcribeEvents() {
	   	// Обновить данные на панели инструментов
    	EventBus.subscribeStrongly(UpdateMenuTolbarEvent.class, new EventSubscriber<UpdateMenuTolbarEvent>() {
    		// The subscriber is registered strongly, so this anonymous object is not dropped by
    		// EventBus even though nothing else references it.
    		@Override
    		public void onEvent(UpdateMenuTolbarEvent e) {
				// Always redraws the currently active server's data, whatever the event carries,
				// and passes it to DBInfoManager before refreshing the bars.
				DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
				DBInfoManager.getManager().setMenuToolBarData(dbInfo);
				setBarData(dbInfo);
    		}
    	});
	}

	/**
     * @return возвращает текущую панель вкладок
     */
    public ContractTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Автаризация пользователя
     *
     */
    public void auth(DBInfo dbInfo) {
        // Сохраняю состояние вкладок
        DBInfo active = DBInfoManager.getManager().getActiveDBInfo();
        // Tabs of the server being left are saved before the dialog opens, because a successful
        // login clears the pane.
        if (active != null) {
        	DBInfoManager.getManager().saveTabs(active);
        }
        // When dbInfo is given, the dialog is preset to that server. Otherwise it selects the
        // default server key, if one exists.
        UserAuth userAuthDialog = new UserAuth(this);
        if (dbInfo != null) {
            userAuthDialog.setDbInfo(dbInfo);
            userAuthDialog.setSelectedDB(dbInfo.getDbServerKey());            
        } else {
        	if (DBInfoManager.getManager().getDefaultServerKey() != null) 
        		userAuthDialog.setSelectedDB(DBInfoManager.getManager().getDefaultServerKey());
        }
        	
        // Fills the dialog before the already-authorized check below, so the early switchServer
        // path still leaves the dialog prepared.
        userAuthDialog.setData();
                        
        // Если коннект уже был проведен и пользователь уже авторизовался, то вид он не меняет
        if (dbInfo != null && DBInfoManager.getManager().isAutorized(dbInfo)) {
            // The server already has a session, so the view is switched without showing the
            // dialog.
            switchServer(dbInfo);
            return;
        }
        
        if (userAuthDialog.showDialog()=="cancel") {
        	
        	// On cancel, the program exits if no server was ever activated. Otherwise the bars are
        	// redrawn for the server that stays active.
        	DBInfo dbActive = DBInfoManager.getManager().getActiveDBInfo();
        	if (dbActive == null)
                close();
        	else
        		setBarData(dbActive);
        	return;
        }
        
        dbInfo = userAuthDialog.getDbInfo();
        // OnStop fires only if a server was active, and after the new connect succeeded; its points
        // are taken before the connect, which switches the plugins to the new server's.
        Collection<OnStop> stops = DBInfoManager.getManager().getActiveDBInfo() != null
            ? BGPluginManagerClient.getManager_2().getInvokeablePoints(OnStop.class, false)
            : Collections.<OnStop>emptyList();
        // A failed connect reopens the dialog for the same server, so the user can retry or
        // cancel. Each retry is a nested call that returns straight after.
        if (!DBInfoManager.getManager().connect(dbInfo)) {
            auth(dbInfo); 
            return;
        }
        
        for (OnStop p : stops) {
            p.onStop();
        }
        
        // The tabs of the previous server are dropped before the new one becomes active, and
        // loadTabs in addjustFrame fills them again.
        ContractTabbedPane pane = getFrame().getTabbedPane();
        pane.removeAll();

        // The new server must be active before updateModules runs, because that method compares
        // the update key with the active server's key.
        DBInfoManager.getManager().setActiveDBInfo(dbInfo);
        DBInfoManager.getManager().clearUpdateKey();
        DBInfoManager.getManager().flash();
        // A module update is checked only when the login dialog asked for it. The second flash
        // stores the update mark before the updater may exit the program.
        if (userAuthDialog.isUpdate()) {
        	DBInfoManager.getManager().setUpdate(dbInfo);
        	DBInfoManager.getManager().flash();
        	updateModules();
        }
        // OnStart fires only after the bars, look-and-feel, title and tabs are set for the new
        // server.
        addjustFrame(dbInfo);
        for (OnStart p : BGPluginManagerClient.getManager_2().getInvokeablePoints(OnStart.class, false)) {
            p.onStart();
        }
    }
    
    /**
     * Makes an already-authorized server active without logging in again. If it differs from the
     * active server, the full switch runs; if it is the same, only the menu and toolbar are
     * redrawn.
     */
    public void switchServer(DBInfo dbInfo) {
        DBInfo active = DBInfoManager.getManager().getActiveDBInfo();
        if (active == null || active.getDbServerKey()!=dbInfo.getDbServerKey())
        {
	        // OnStop points are gathered while the old server's plugin set is still in place,
	        // before setPluginsOnServer replaces it.
	        if (DBInfoManager.getManager().getActiveDBInfo() != null) {
	            for (OnStop p : BGPluginManagerClient.getManager_2().getInvokeablePoints(OnStop.class, false)) {
	                p.onStop();
	            }
	        }
	        // Swapping to the new server's plugin set before OnStart means the OnStart points come
	        // from the server being entered.
	        BGPluginManagerClient.getManager_2().setPluginsOnServer(dbInfo.getServerPluginSet());
	        ContractTabbedPane pane = getFrame().getTabbedPane();
	        pane.removeAll();
	        DBInfoManager.getManager().setActiveDBInfo(dbInfo);
	        addjustFrame(dbInfo);
	        for (OnStart p : BGPluginManagerClient.getManager_2().getInvokeablePoints(OnStart.class, false)) {
	            p.onStart();
	        }
	        return;
        }
    	// Same server: the tabs and plugins are left alone.
    	setBarData(dbInfo);
	}

    /**
     * Главный метод программы, где происходит инстанцирование главного окна
     */
    public static void main(String[] args) {
    	// The OS comes from a system property, so it is "linux" only when the launcher sets it.
    	// Otherwise maskNull turns a missing value into a non-linux string.
    	String os = Utils.maskNull(System.getProperty("bgbilling.client.os"));	
    	// Table, button and toggle-button fonts are set to Dialog size 11 before any look-and-feel
    	// is installed.
    	if (os.equals("linux")) {
    		UIManager.put("Table.font", new FontUIResource(new Font("Dialog", Font.PLAIN, 11)));
    		UIManager.put("Button.font", new FontUIResource(new Font("Dialog", Font.BOLD, 11)));
    		UIManager.put("ToggleButton.font", new FontUIResource(new Font("Dialog", Font.BOLD, 11)));
    	}
        // The first command-line argument names the setup to load, and "client" is used when none
        // is given.
        ClientSetup.initSetup(args != null && args.length > 0 ? args[0] : "client");
        ClientSetup setup = ClientSetup.getInstance();
        setup.loadUserConfig();
        try {
            // The user's saved choice wins. If none is saved, the global default keys are used. A
            // failure here is printed and startup goes on with the current look-and-feel.
            String laf = setup.get(LookAndFeelUtils.class.getName() + ".laf", setup.get("look.and.feel.default", null));
            String lafTheme = setup.get(LookAndFeelUtils.class.getName() + ".lafTheme", setup.get("look.and.feel.default.theme", null));
            LookAndFeelUtils.setTheme(laf, lafTheme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The per-user value overrides the global one, and 0 is used when neither is set. The
        // value is passed negated, so a setting of 2 calls minFontSize(-2).
        int fontSize = setup.getInt(LookAndFeelUtils.class.getName() + ".minfont", setup.getInt("look.and.feel.minfont", 0));
         LookAndFeelUtils.minFontSize(-fontSize);
        // The constructor does all the work; the window is reached later through getFrame.
        new ShellFrame(setup);
    }

    /**
     * Инициализация главного окна
     * @throws Exception
     *
     */
    private void jbInit() throws Exception {
        // Read before the components so the title can be built even if their creation fails.
        VersionInfo vi = VersionInfo.getVersionInfo("client");
        
        // Failures while creating the bars, the tab pane or the hotkeys are only printed, and the
        // rest of jbInit still runs.
        try {
            menuBar = new BGMenuBar(); // Главное меню
            toolBar = new UniToolBar(); // панель инструментов
            toolBar.setFloatable(false);
            toolBar.setVisible(false);
            
            tabbedPane = new ContractTabbedPane();

            setHotkeys();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The title has the form "BGBillingClient (вер. <version> сборка <build> от <time>)". A
        // "version.replace.value" setting replaces the reported version. setFrameTitle depends on
        // the first ')' here.
        StringBuffer title = new StringBuffer("BGBillingClient (вер. ");
        title.append(setup.get("version.replace.value", vi.getVersion()));
        title.append(" сборка ");
        title.append(vi.getBuildNumber());
        title.append(" от ");
        title.append(vi.getBuildTime());
        title.append(")");

        setTitle(title.toString());
        getContentPane().setLayout(new BorderLayout());
        // Closing the window ends the JVM, but the windowClosing listener below runs first to
        // notify plugins and save the user config.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setJMenuBar(menuBar);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onShellFrameClosing(false);
            }
        });

        // ServerCommandWorker runs only when focus arrives with no opposite window, so focus
        // moving between this client's own dialogs and the frame does not trigger it.
        addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
            	if(e.getOppositeWindow()==null)
            		ServerCommandWorker.doCommands(ShellFrame.this);
            }
        });
    }

    /**
     * Инициализация полей и панелей
     *
     */
    private void setBarData(DBInfo dbInfo) {
        // Устанавливаем временную зону в Java, в зависимости от настроек сервера
    	TimeZone.setDefault(dbInfo.getTimeZone());

        // Setting the JVM default time zone affects every date formatted or parsed afterwards
        // anywhere in the client, not just this window.
        menuBar.setData(dbInfo.getMenuBarNode());
        toolBar.setToolData(this, dbInfo.getToolBarNode());
        // The toolbar stays hidden from jbInit until this first call, and each later call rebuilds
        // it from the given server's toolbar node.
        UniToolBar.setMinimumButtonSize(toolBar);
        toolBar.setVisible(true);
        toolBar.repaint();
    }
    
    /**
     * Accepts either a single class name or "class::theme". An empty value falls back to the
     * configured default pair. A value that splits into exactly two parts goes to the two-argument
     * version, and any other value is loaded as a class with the default Metal theme.
     */
    @Deprecated
    private final void setLookAndFeel(String lookAndFeel) {
    	if (lookAndFeel == null || lookAndFeel.trim().length() == 0) {
    		setLookAndFeel(setup.get("look.and.feel.default", null), setup.get("look.and.feel.default.theme", null));
    	} else {
    		String[] par = lookAndFeel.split("::");
    		if (par.length == 2) {
    			setLookAndFeel(par[0], par[1]);
    			return;
    		}
    	}
        try {
            LookAndFeel lf = Utils.newInstance(lookAndFeel, LookAndFeel.class); // устанавливаем необходимый внешний вид
            if (lf != null) {
                // Metal gets its plain default theme so a theme left over from an earlier call
                // does not carry into this one.
                if (lf instanceof MetalLookAndFeel)
                    MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
                lf.initialize();
                UIManager.setLookAndFeel(lf);

                // With "bg.enable" set to "0", the tab pane takes the new look-and-feel's panel
                // colour instead of keeping its own background.
                if ("0".equals(setup.get("bg.enable", "1"))) {
                    Color clr = UIManager.getColor("Panel.background");
                    if (clr != null && tabbedPane != null) {
                        tabbedPane.setBackground(clr);
                    }
                }

                // Existing components keep their old UI delegates until this tree update, so
                // without it only newly created widgets would follow the new look-and-feel.
                SwingUtilities.updateComponentTreeUI(this); // Во избежании расхлябанности меж разными Look and Feel

                repaint();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Установка визуального представления текущего приложения
     *
     */
    @Deprecated
    public final void setLookAndFeel(String lookAndFeel, String theme) {
        // A missing class name means Metal, and the theme then decides between Ocean and the
        // default Metal theme.
        if (lookAndFeel == null || lookAndFeel.equals(""))
            lookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
        try {
            // The Pgs look-and-feel and its themes are reached only by reflection, and any failure
            // in this block is ignored, so the general install below still runs.
            if ("com.pagosoft.plaf.PgsLookAndFeel".equals(lookAndFeel)) {
                Class[] params = {MetalTheme.class};
                Class[] params2 = new Class[0];
                Object[] args = new Object[0];
                Method method = Class.forName("com.pagosoft.plaf.PlafOptions").getMethod("setCurrentTheme", params);
                // VistaTheme is matched separately from the chain below, which selects by the same
                // theme string.
                if ("VistaTheme".equals(theme))
                    method.invoke(null, Class.forName("com.pagosoft.plaf.themes.VistaTheme").newInstance());
                if ("JGoodiesTheme (BrownSugar)".equals(theme)) {
                    method.invoke(null, Class.forName("com.pagosoft.plaf.themes.JGoodiesThemes").getMethod("getBrownSugar", params2).invoke(null, args));
                } else if ("JGoodiesTheme (DesertBlue)".equals(theme)) {
                    method.invoke(null, Class.forName("com.pagosoft.plaf.themes.JGoodiesThemes").getMethod("getDesertBlue", params2).invoke(null, args));
                } else if ("ElegantGrayTheme".equals(theme)) {
                    method.invoke(null, Class.forName("com.pagosoft.plaf.themes.ElegantGrayTheme").getMethod("getInstance", params2).invoke(null, args));
                }
                // Gives disabled text components a grey foreground of RGB 153,153,153 under this
                // look-and-feel.
                UIManager.put("TextArea.inactiveForeground", new Color(153, 153, 153));
                UIManager.put("TextPane.inactiveForeground", new Color(153, 153, 153));
                UIManager.put("TextField.inactiveForeground", new Color(153, 153, 153));
            }
        } catch (Exception e) {
        }

        // Installs the look-and-feel class by name. If newInstance returns null, the current
        // look-and-feel stays and nothing is refreshed.
        try {
            LookAndFeel lf = Utils.newInstance(lookAndFeel, LookAndFeel.class); // устанавливаем необходимый внешний вид
            if (lf != null) {
                // Only the exact name "OceanTheme" selects Ocean; any other theme value under
                // Metal uses the default Metal theme.
                if (lf instanceof MetalLookAndFeel) {
                    if ("OceanTheme".equals(theme))
                        MetalLookAndFeel.setCurrentTheme(new OceanTheme());
                    else
                        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
                }
                lf.initialize();
                UIManager.setLookAndFeel(lf);

                // Same rule as the one-argument version: with "bg.enable" at "0", the tab pane
                // copies Panel.background.
                if ("0".equals(setup.get("bg.enable", "1"))) {
                    Color clr = UIManager.getColor("Panel.background");
                    if (clr != null && tabbedPane != null) {
                        tabbedPane.setBackground(clr);
                    }
                }

                SwingUtilities.updateComponentTreeUI(this); // Во избежании расхлябанности меж разными Look and Feel

                repaint();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Обработка события закрытия главного окна
     *
     */
    private void onShellFrameClosing(boolean update) {

        // Plugins are told before the user config is saved, so changes they make to the config are
        // included in the saved copy.
        for (OnDestroyClient p : BGPluginManagerClient.getManager_2().getInvokeablePoints(OnDestroyClient.class, false)) {
            p.onDestroyClient();
        }
        ClientSetup.getInstance().saveUserConfig();
    }

    /**
     * Обработка события выхода из программы
     *
     */
    private void onShellFrameShutdown() {
    }

    /**
     * Закрытие главного окна
     */
    public static void close() {
    	// Ends the program after running the closing steps; it is used when login is cancelled
    	// with no active server.
    	close(false);
    }

    public static void close(boolean update) {
        // Relies on the constructor having set shellFrame; System.exit then also starts the
        // shutdown hook.
        shellFrame.onShellFrameClosing(update);
        System.exit(0);
    }

    /**
     * @return возвращает текущую настроечную коллекцию
     */
    public ClientSetup getSetupData() {
        return setup;
    }

    /**
     * @return возвращает главный экземпляр клиента
     */
    public static ShellFrame getFrame() {
        return shellFrame;
    }

    /**
     * Applies a newly active server to the frame: bars first, then the look-and-feel, then the
     * title, then the saved tabs.
     */
    private void addjustFrame(DBInfo dbInfo) {
        setBarData(dbInfo);
        // The server's look-and-feel is applied only when the user has none saved. Whatever ends
        // up current is then written back as the user's choice, so main uses it directly on the
        // next start.
        String laf = setup.get(LookAndFeelUtils.class.getName() + ".laf", null);
        if (laf == null || laf.length() == 0) {
            setLookAndFeel(dbInfo.getLookAndFeel());
            LookAndFeelUtils.LookAndFeelTheme theme = LookAndFeelUtils.getCurrent();
            setup.getUserConfig().set(LookAndFeelUtils.class.getName() + "." + "laf", theme.getLafClass().getName());
            // A theme name is stored only when the current look-and-feel reports one, and the
            // config is saved right away.
            if (theme.getThemeName() != null ) setup.getUserConfig().set(LookAndFeelUtils.class.getName() + "." + "lafTheme", theme.getThemeName());
            setup.saveUserConfig();            
        }
        setFrameTitle(dbInfo);
        // Restores the tabs that auth saved for this server, after the pane was cleared.
        DBInfoManager.getManager().loadTabs(dbInfo);
    }

    /**
     * Everything after the first ')' of the title is dropped and the server's firm title is
     * appended. A second server switch therefore replaces the old firm name instead of adding
     * another one. If the title has no ')' after its first character, the title is left as is.
     */
    private void setFrameTitle(DBInfo dbInfo) {
        String frameTitle = getTitle();
        int pos = frameTitle.indexOf(")");
        if (pos > 0) {
        	String idAndTitle = dbInfo.getFirmTitle();
        	frameTitle = frameTitle.substring(0, pos + 1) + " " + idAndTitle;
        	setTitle(frameTitle);
        }    	
    }

    private void updateModules() {
    	String updateKey = DBInfoManager.getManager().getUpdateServerKey();
    	DBInfo dbInfo = DBInfoManager.getManager().getActiveDBInfo();
    	// Updates run only when the server marked for update is the one now active.
    	if (updateKey != null && updateKey.equals(dbInfo.getDbServerKey())) {
    		Updater updater = new Updater();
    		updater.init(null, "installer", 0);
    		// A true result means modules changed; the user is told and the program exits through
    		// close(true).
    		if (updater.updateModules(false)) {
                JOptionPane.showMessageDialog(ShellFrame.this, "Произошло обновление системы, необходима перезагрузка клиента.", "Сообщение", JOptionPane.ERROR_MESSAGE);
                close(true);
    		}
    	}
    }

    private void setHotkeys() {
    	// Menu accelerators are bound first; the three global item actions below are added to the
    	// tab pane's maps.
    	BGSwingUtilites.bindMenuKeyStrokes(ClientSetup.getInstance(), getRootPane(), menuBar, tabbedPane);
    	// A configured stroke replaces the default. A blank or unparsable value gives null and
    	// falls back to Alt+N here, Alt+E for edit and Alt+D for delete.
    	KeyStroke ks = getKeystrokeFromUserConfig(HOT_KEY_GLOBAL_ADD);
    	if (ks == null) {
    		ks = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK);
    	}    	
    	Action addAction = new AbstractAction() {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			if (tabbedPane.getSelectedTab() != null)
    				tabbedPane.getSelectedTab().newItem();
    		}
    	};
    	// WHEN_IN_FOCUSED_WINDOW makes the key work wherever focus is inside the frame. The action
    	// does nothing when no tab is selected.
    	tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "global.add");
    	tabbedPane.getActionMap().put("global.add", addAction);

    	ks = getKeystrokeFromUserConfig(HOT_KEY_GLOBAL_EDIT);
    	if (ks == null) {
    		ks = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
    	}    	
    	Action editAction = new AbstractAction() {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			if (tabbedPane.getSelectedTab() != null)
    				tabbedPane.getSelectedTab().editItem();
    		}
    	};
    	tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "global.edit");
    	tabbedPane.getActionMap().put("global.edit", editAction);
    	
    	ks = getKeystrokeFromUserConfig(HOT_KEY_GLOBAL_DELETE);
    	if (ks == null) {
    		ks = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK);
    	}    	
    	Action deleteAction = new AbstractAction() {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			if (tabbedPane.getSelectedTab() != null)
    				tabbedPane.getSelectedTab().deleteItem();
    		}
    	};
    	tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "global.delete");
    	tabbedPane.getActionMap().put("global.delete", deleteAction);
    }

	private KeyStroke getKeystrokeFromUserConfig(String key) {
		KeyStroke ks = null;
		String conf = ClientSetup.getInstance().get(key, "");
		if (Utils.notBlankString(conf)) {
			// Uses the KeyStroke string syntax, for example "alt N". A string it cannot parse
			// returns null, so the caller uses its default.
			ks = KeyStroke.getKeyStroke(conf);
		}
		return ks;
	}

}
