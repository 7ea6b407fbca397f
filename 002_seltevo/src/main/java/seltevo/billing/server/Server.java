/*
 * Bootstraps an embedded Tomcat server for the billing application, or, when it is not asked to
 * start, sends a one-off command to a running instance over UDP and prints the reply. With the
 * "start" argument, main builds a Server whose constructor performs the whole startup in a fixed
 * order: it loads the shared static setup, builds the engine, host and root context, adds
 * connectors, then registers module servlets and plugins, starts event processing, the admin
 * listener, the event bus and alarms, and finally calls start(). The static setup and the
 * rootContext field are shared by every init method, so initSetup and the context creation must
 * come before initConnectors, initModules, initPlugins and addServlet.
 */
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.module.BGModule;
import seltevo.billing.server.module.BGModuleElement;
import seltevo.billing.server.module.BGModuleManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Servlet;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ErrorPage;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Embedded;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.LicCheckTask;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.kernel.script.server.ScriptEventListener;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.model.Pair;

public class Server extends Embedded {
	private static final Logger log = Logger.getLogger( Server.class );

    /**
     * Assigned only in initSetup and read by getSetupData and every init method, so it stays null
     * until initSetup has run.
     */
    private static Setup setup;

	private final Engine engine;
	/**
	 * Created in the constructor before initModules runs; addServlet and initPlugins register
	 * servlets, filters and attributes on it, so both need it to be set first.
	 */
	private StandardContext rootContext;

	public static Setup getSetupData() {
		return setup;
	}

    /**
     * Runs from the JVM shutdown hook registered in the constructor and calls onDestroyServer on
     * each OnDestroyServer point the plugin manager returns.
     */
    private void onServerShutdown() {

        for (OnDestroyServer plugin : BGPluginManagerServer.getManager_2().getInvokeablePoints(OnDestroyServer.class, false)) {
            plugin.onDestroyServer();
        }

    }

    /**
     * Null mapping or class makes this a silent no-op, and so does a null result from
     * Utils.newInstance. Each filter pair is (filter name, filter class): it is defined once on
     * the root context and mapped to the same URL pattern as the servlet. Any exception is logged
     * rather than thrown, so one bad entry does not stop addModuleServlets from registering the
     * rest.
     */
    public void addServlet( String mapping, String servletClass, List<Pair<String,String>> filters ) {
		if( mapping == null || servletClass == null ) {
			return;
		}

		try {
			// The container loads the servlet itself from the class name set on the wrapper. This
			// instance only confirms, before anything is registered, that the class can be created
			// as a Servlet.
			Servlet servlet = Utils.newInstance(servletClass, Servlet.class);
			if (servlet != null) {
				Wrapper w = rootContext.createWrapper();
				w.setName(servletClass);
				w.setServletClass(servletClass);

				servlet.getServletConfig();

				rootContext.addChild(w);
				rootContext.addServletMapping(mapping, servletClass);

				if (filters != null) {
					for (Pair<String, String> filter : filters) {
						FilterDef filterDef = new FilterDef();
						filterDef.setFilterName(filter.getFirst());
						filterDef.setFilterClass(filter.getSecond());
						rootContext.addFilterDef(filterDef);

						FilterMap filterMap = new FilterMap();
						filterMap.addURLPattern(mapping);
						filterMap.setFilterName(filter.getFirst());
						rootContext.addFilterMap(filterMap);
					}
				}

				// For example, a null or empty list leaves the log line without a suffix, while a
				// single filter appends " with filters: " and the formatted list.
				String filtersInfo = filters == null || filters.isEmpty() ? "" :
						" with filters: " + Utils.listToString(filters);
				log.info("Add mapping: " + servletClass + " to " + mapping + filtersInfo);
			}
		} catch (Exception e) {
			log.error( "Error while init class "+servletClass, e );
		}
	}

    /**
     * Borrows one pooled connection for the whole method and closes it at the end. The work
     * happens in three steps: first module manager initialisation and version logging, then JNDI
     * binding and start of each service module, then servlet registration from module extensions.
     */
    private void initModules(){
        Connection con = setup.getDBConnectionFromPool();
        BGModuleManager.init(con);

        log.info("Browsing installed modules and plugins...");
        for(BGModule m : BGModuleManager.getModules()){
            VersionInfo vi = VersionInfo.getVersionInfo(m.getName());
            // The build version is preferred. When it is missing or blank, the module's own
            // version is logged instead, e.g. "billing v.5.1" rather than "billing v.5.1 build 42
            // from ...".
            if(vi == null || vi.getVersion() == null || vi.getVersion().trim().length() <= 0){
                log.info( m.getName()+" v."+m.getVersion());
            } else {
                log.info( m.getName()+" v."+vi.getVersion()+" build "+vi.getBuildNumber()+" from "+vi.getBuildTime());
            }
        }
        
        try
		{
			Context env = (Context)new InitialContext().lookup("java:comp/env");
			
			for(seltevo.billing.server.service.bean.BGModule module : new ModuleAndServiceManager(con).getModules())
			{
				// Each module gets its own subcontext named by its id, e.g. id 7 gives "7" under
				// java:comp/env. The module object is bound there as "module" and the same context
				// is handed to start().
				Context ctx = env.createSubcontext(String.valueOf(module.getId()));
				
				ctx.bind("module", module);
				
				ApplicationModule am = module.getBaseModule().getModuleClass();
				
				if(am != null)
				{
					am.start(ctx);
				}
			}
		}
        catch(NamingException e)
		{
			log.error(e.getMessage(), e);
		}

        log.info("Add servlet for modules and plugins...");
        
        // Only extensions registered for this class's fully qualified name are read for servlet
        // definitions.
        addModuleServlets(BGModuleManager.extensionListForPoint(Server.class.getName()));

        ServerUtils.closeConnection(con);
    }

	/**
	 * getElementsByTagName matches "servlet" elements at any depth under each module element. Each
	 * servlet's mapping and class come from attributes, and its filters from child "filter"
	 * elements.
	 */
	public void addModuleServlets( List<BGModuleElement> list ) {
		for( BGModuleElement ee : list ){
			Element el = ee.getElement();

			NodeList srvList = el.getElementsByTagName("servlet");
			for( int i=0; i<srvList.getLength(); i++ ){
                Element tEl_Servlet = (Element)srvList.item(i);
				String servletMapping = tEl_Servlet.getAttribute("servletMapping");
				String servletClass = tEl_Servlet.getAttribute("servletClass");

				List<Pair<String,String>> filters = new ArrayList<Pair<String,String>>();
				// The list is passed even when it is empty, so addServlet then adds no filters and
				// logs no filter suffix.
				for (Element tEl_Filter : XMLUtils.selectElements(tEl_Servlet, "filter")) {
					String filterName = XMLUtils.selectText(tEl_Filter, "filter-name/text()");
					String filterClass = XMLUtils.selectText(tEl_Filter, "filter-class/text()");
					filters.add(new Pair<String,String>(filterName, filterClass));
				}

				addServlet(servletMapping, servletClass, filters);
			}
		}
	}

    /**
     * Initialises the plugin manager and publishes a map from module name to its pack_server
     * column as the servlet context attribute "installed_modules_map". If a name appears in
     * several rows, the last row read wins. OnInitServer points are invoked only after the
     * connection has been returned.
     */
    public void initPlugins(){

        Connection con = setup.getDBConnectionFromPool();
        try{
            BGPluginManagerServer.getManager_2().init(con);

            log.info("Creating installed modules map...");
            Map<String, String> installedModulesMap = new HashMap<String, String>();

            String query="SELECT name, pack_server, type FROM installed_modules WHERE type='module'";
            Statement st=con.createStatement();
            ResultSet rs=st.executeQuery(query);
            while(rs.next()){
                installedModulesMap.put(rs.getString(1), rs.getString(2));
            }

            rs.close();
            st.close();

            rootContext.getServletContext().setAttribute("installed_modules_map", installedModulesMap);

        }catch(Exception ex){
            // Wrapping the error makes it escape the constructor's try block, which logs it and
            // exits the process with status 1.
            throw new RuntimeException(ex);
        }
        finally{
            ServerUtils.closeConnection(con);
        }


        // Reached only when the map step succeeded, because any failure above has already thrown.
        for (OnInitServer plugin : BGPluginManagerServer.getManager_2().getInvokeablePoints(OnInitServer.class, false)) {
            plugin.onInitServer(setup);
        }

    }

	/**
	 * The admin port comes from "port.admin" (default 2005), the same key and default the
	 * AdminPortListener uses, so commands sent from here reach a running server. Only "start",
	 * after trimming, constructs a Server; any other first argument, including "help", is sent as
	 * a remote command, and an empty argument list prints the usage.
	 */
	public static void main(String[] args) {
	    Preferences tmpSetup = new DefaultSetup("data.data");

		int adminPort = tmpSetup.getInt("port.admin", 2005);

		if(args.length > 0){
			if(args[0].trim().equals("start")){
			    new Server();
			} else {
				executeCommand(args, adminPort);
			}
		} else {
			showHelp();
		}
	}

    /**
     * Creates the setup, registers it as the global Setup instance and then builds the user map
     * from it, so anything that reads setup must run after this.
     */
    public static void initSetup(){
        setup = new Setup("data.data");
        Setup.setSetup(setup);

        UserMap.initUserMap(setup);
    }

	/**
	 * Goes through main with "stop", which sends the command over UDP to the admin port. It does
	 * not end this JVM directly.
	 */
	public static void exit(){
		String[] cmd = {"stop"};
		main(cmd);
	}

	private static void executeCommand(String[] args, int port){
		try{
			StringBuffer command = new StringBuffer(args[0]);
			for(int i=1; i<args.length; i++){
				command.append(" ");
				command.append(args[i]);
			}
			byte[] data = command.toString().getBytes("ISO-8859-1");
			DatagramPacket packet = new DatagramPacket(data, data.length);
			packet.setAddress(InetAddress.getByName("127.0.0.1"));
			packet.setPort(port);

			DatagramSocket socket = new DatagramSocket();
			try{
			socket.send(packet);

			byte[] buffer = new byte[1000000];
			DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
			// The timeout is set before receive so a missing server ends the wait after 10 seconds
			// instead of blocking forever.
			socket.setSoTimeout(10000);
			socket.receive(responsePacket);

			System.out.println(new String(responsePacket.getData(),0,responsePacket.getLength(),"ISO-8859-1"));
			}finally{
				socket.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Only prints the usage text; nothing here changes any state.
	 */
	private static void showHelp(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: [start|stop|status|sysvar|javavar|conpool|help]");
		sb.append("\nParameters:");
		sb.append("\n\t help                       - show this help" );
		sb.append("\n\t start                      - starting BGBillingServer" );
		sb.append("\n\t stop                       - stopping BGBillingServer" );
		sb.append("\n\t sysvar                     - show system variables" );
		sb.append("\n\t javavar                    - show java properties" );
		sb.append("\n\t conpool                    - show connection pool trace, need option db.trace=1 in data.properties" );

		sb.append("\n\nExample: server.sh start" );
		sb.append("\nExample: server.sh status" );
		System.out.println(sb.toString());
	}

	/**
	 * The whole server lifecycle runs inside this constructor, and it returns only after start()
	 * succeeds or the process exits.
	 */
	public Server() {
        NestedContext.push("server");

		LoggingPrintStream.assignToOutput();
		// Must precede Update and everything below, since they all read the static setup.
		initSetup();
		new Update( setup );
		engine = createEngine();
		engine.setParentClassLoader(Thread.currentThread().getContextClassLoader());
		try {
			log.info( "Starting BGBillingServer.." );

			// создаем корень сервера
			String catalinaHome = new File("data").getAbsolutePath().replace( '\\', '/' );
			// Takes the parent of the "data" directory, i.e. the working directory. For example,
			// "C:\app\data" becomes "C:/app/data" and then "C:/app". Backslashes are normalised
			// first so that lastIndexOf('/') also works on Windows paths.
			catalinaHome = catalinaHome.substring( 0, catalinaHome.lastIndexOf('/') );

			String hostname = setup.get("server.host.name", "localhost.localdomain");

			setCatalinaHome( catalinaHome );
			engine.setDefaultHost(hostname);

			Host host = createHost(hostname, catalinaHome +"/webroot");
			engine.addChild(host);

			String contextPath = setup.get("context.path", "/bgbilling");
			// The context path defaults to "/bgbilling" and the document base is the webroot
			// directory under the catalina home computed above.
			rootContext = (StandardContext)createContext(contextPath, catalinaHome +"/webroot");
			rootContext.setDefaultWebXml(catalinaHome +"/data/default.web.xml");
			rootContext.setReloadable(false);
			rootContext.setWorkDir("tmp");
			rootContext.setCachingAllowed( true );
			rootContext.setUseNaming(false);
			rootContext.setSessionTimeout( setup.getInt( "context.session.timeout", 30 ) );

		    //Настройка обработчиков ошибок 404, 500 и пр.
            Map<String, String>	errorPages = setup.getHashValuesWithPrefix("server.error.");
		    for(Map.Entry<String, String> entry : errorPages.entrySet()) {

            ErrorPage errorPage = new ErrorPage();
            // Each key returned from the "server.error." prefix is parsed as the HTTP status code
            // and its value is used as the page location.
            errorPage.setErrorCode(Utils.parseInt(entry.getKey()));
            errorPage.setLocation(entry.getValue());
            rootContext.addErrorPage(errorPage);

		    }


			// The context and engine are attached before connectors, modules and plugins add to
			// them, and before start() launches everything.
			host.addChild(rootContext);
			addEngine(engine);

			// запускаем подсистему протоколирования работы
			rootContext.addValve( new MyAccessLogValve() );

			// запускаем входные порты
            initConnectors();

            initModules();
            initPlugins();

			// Any value for "no.event.process" disables both the event processor and the script
			// listener. The script listener additionally requires "event.process.script" > 0,
			// which defaults to 1.
			if(setup.get("no.event.process", null) == null ){
                EventProcessor.initProcessor( setup, true, new ServerEventProcessor() );
            }

			if ( setup.getInt( "event.process.script", 1 ) > 0 && setup.get("no.event.process", null) == null) {
			    ScriptEventListener.start( setup, false );
			}

			new AdminPortListener( setup, setup.getInt( "port.admin", 2005 ) );

			BillingEventBus.initBus( setup, true, false );

			// Plugin destroy points therefore run on normal JVM termination, including after
			// System.exit.
			Runtime.getRuntime().addShutdownHook( new Thread() {
                @Override
                public void run() {

                    onServerShutdown();

                }
            });

            // Tells the JVM to look for URL stream handlers under this package prefix when
            // resolving custom protocols.
            System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

			setup.set( "app.name", System.getProperty( "app.name", "BGBillingServer" ) );

			AlarmSender.initSender( setup );
			AlarmSender.registerAlarmTask( new DatabaseCheckTask() );
			AlarmSender.registerAlarmTask( new LicCheckTask() );

			// A failed Java check does not stop startup. It only raises an alarm, which is why
			// AlarmSender is initialised just above.
			try {
				Utils.checkJava();
			} catch(BGException e) {
				AlarmSender.sendAlarm( new AlarmErrorMessage( "bad.java", "Сервер: неправильная Java", e.getMessage() ),
						System.currentTimeMillis() );
			}

			// Starts the engine and all connectors added earlier, so every registration must
			// already be done by this point.
			start();
			
        } catch( Exception ex ) {
			log.error( "HTTP server start alarm: "+ex.getMessage()+" exiting.." );
			ex.printStackTrace();
			System.exit(1);
		}
	}

	private void initConnectors()
	{
		String connectorHttp = null;

		String portHTTP = setup.get("port.http", null);
		if( portHTTP != null ) {
            log.warn("******* Parameter \"port.http\" is deprecated. Use \"connector.http\" *******");
            connectorHttp = "*:"+portHTTP;
        } else {
            connectorHttp = setup.get("connector.http", null);
        }

        log.info("HTTP Connector: "+connectorHttp);
        if( connectorHttp != null ) {
            String connectorHttpThreadMax = setup.get("http.thread.max", null);
            if (connectorHttpThreadMax != null) {
                log.warn("******* Parameter \"http.thread.max\" is deprecated. Use \"connector.http.thread.max\" *******");
            } else {
                // The deprecated thread key wins when set. Otherwise the new key is used,
                // defaulting to "10" threads.
                connectorHttpThreadMax = setup.get("connector.http.thread.max","10");
            }
            for(String connectorHttpItem: connectorHttp.split(",")) {
                connectorHttpItem = connectorHttpItem.trim();
                int pos = connectorHttpItem.indexOf(':');
                if(pos > -1) {
                    String host = connectorHttpItem.substring(0, pos);
                    if( "*".equals(host) ) {
                        host = null;
                    }
                    // A non-numeric port parses to -1 and is skipped by the check below.
                    int port = Utils.parseInt(connectorHttpItem.substring(pos+1), -1);
                    if(port > 0) {
                        log.info( "Starting HTTP connector..." );
                        Connector connector = createConnector(host, port, false);
                        connector.setEnableLookups(false);
                        connector.setProperty("maxThreads", connectorHttpThreadMax);
                        setCommonConnectorOptions(connector);
                        addConnector(connector);
                    }
                }
            }
        }

		String connectorHttps = null;
		
		String portHTTPS = setup.get("port.https", null);
		if( portHTTPS != null ) {
            log.warn("******* Parameter \"port.https\" is deprecated. Use \"connector.https\" *******");
            connectorHttps = "*:"+portHTTPS;
        } else {
            connectorHttps = setup.get("connector.https", null);
        }

        log.info("HTTPS Connector: "+connectorHttps);
        if( connectorHttps != null ) {
            String connectorHttpsThreadMax = setup.get("https.thread.max", null);
            if (connectorHttpsThreadMax != null) {
                log.warn("******* Parameter \"https.thread.max\" is deprecated. Use \"connector.https.thread.max\" *******");
            } else {
                connectorHttpsThreadMax = setup.get("connector.https.thread.max","10");
            }
            String sslEnabledProtocols = setup.get("connector.https.sslEnabledProtocols", null);
            String sslCiphers = setup.get("connector.https.ciphers", null);
            for(String connectorHttpsItem: connectorHttps.split(",")) {
                connectorHttpsItem = connectorHttpsItem.trim();
                int pos = connectorHttpsItem.indexOf(':');
                if(pos > -1) {
                    String host = connectorHttpsItem.substring(0, pos);
                    if( "*".equals(host) ) {
                        host = null;
                    }
                    int port = Utils.parseInt(connectorHttpsItem.substring(pos+1), -1);
                    if(port > 0) {
                        log.info("Starting HTTPS connector..");
                        // The keystore and the truststore use the same ".keystore" file and the
                        // same password. "want" makes the connector request a client certificate
                        // without requiring one.
                        String password = setup.get("keystore.password", "bgbilling");
                        String alias = setup.get("keystore.alias", null);
                        Connector connector = createConnector(host, port, true);
                        connector.setEnableLookups(false);
                        connector.setProperty( "keystoreFile", ".keystore" );
                        connector.setProperty( "keystorePass", password );
                        if (alias != null) {
                        	connector.setProperty( "keyAlias", alias );
                        }
                        connector.setProperty( "truststoreFile", ".keystore" );
                        connector.setProperty( "truststorePass", password );
                        connector.setProperty( "clientAuth", "want" );
                        connector.setScheme( "https" );
                        connector.setProperty( "SSLEnabled", "true" );
                        connector.setProperty("maxThreads", connectorHttpsThreadMax);
                        setCommonConnectorOptions(connector);
                        // Protocol and cipher restrictions are applied only when configured,
                        // leaving the connector defaults otherwise.
                        if(sslEnabledProtocols != null) {
                            connector.setProperty("sslEnabledProtocols", sslEnabledProtocols);
                        }
                        if(sslCiphers != null) {
                            connector.setProperty("ciphers", sslCiphers);
                        }
                        addConnector(connector);

                    }
                }
            }
        }
	}

    /**
     * The POST limit comes from "max.post.size", defaulting to 10,000,000 bytes, while the limit
     * for POST data saved across authentication is fixed at 1,000,000 bytes. Request URIs are
     * decoded with the request body's encoding.
     */
    private void setCommonConnectorOptions(Connector connector) {
        connector.setEmptySessionPath( true );
        connector.setUseBodyEncodingForURI( true );
        connector.setMaxPostSize(setup.getInt("max.post.size", 10000000));
        connector.setMaxSavePostSize(1000000);
    }
}
