/*
 * Serves the billing server's HTTP requests. A request with extra path info goes to the JAX-WS
 * handler. Any other request builds an XML document rooted at a data element, which the chosen
 * action fills; the document is then written back as XML, turned into HTML by an XSL sheet, or
 * mailed. Each request runs checkUser, then checkPermissions, then doModule, then doSign and
 * output, in that order, because checkPermissions reads the user_id attribute that checkUser sets
 * and doModule uses it too. The two permission checkers built in init are shared by all requests
 * and are reloaded when a module is added or after actions that change users, groups, modules or
 * plugins.
 */
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.common.cache.CacheManager;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;
import seltevo.billing.server.admin.bgsecure.bean.ModuleAction;
import seltevo.billing.server.admin.bgsecure.bean.PermitionChecker;
import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.script.bean.event.ActionAfterEvent;
import seltevo.billing.server.script.bean.event.ActionBeforeEvent;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.util.FileUtils;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.connector.Response;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.kernel.base.server.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.base.server.ws.JaxWS;
import ru.seltevo.bgbilling.kernel.base.server.ws.PermissionChecker;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.ModuleAddedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * A servlet whose init must run before any request, since doPost and its helpers use the setup,
 * checkers, action handler and jaxWS set there.
 */
public final class Executer extends CommonExecuter {

    /**
     * Finds, checks and logs client actions. It stays null when getInstance fails in init, a case
     * checkPermissions handles on its own.
     */
    private PermitionChecker permitionChecker;

    // коды действий действия которых приводят к повторной загрузке списка разрешений.
    private Set<String> reloadActions = new HashSet<String>();

    // имя конфигурации используемой при авторизации через Jaas
    private String jaasConfigName;

    /**
     * Runs action classes of the kernel Action type; classes of the local Action type are created
     * and run directly by doModule.
     */
    private ActionHandler actionHandler;

    // флаг использование javax.security.auth.Subject
    private boolean useJaasSubject = false;

    /**
     * Handles every request that carries path info; it is built in init with wsPermissionChecker.
     */
    private JaxWS jaxWS = null;

    /**
     * Permission checker for web service calls, reloaded whenever permitionChecker is.
     */
    private PermissionChecker wsPermissionChecker = null;

    /**
     * Reads setup, then builds the checkers, XSL manager, JAAS model, action handler and web
     * service handler. If PermitionChecker.getInstance fails, only a trace is printed; the field
     * stays null and reloadActions stays empty, since the adds sit in the same try.
     */
    @Override
    public void init() {
        setup = Server.getSetupData();
        // Sets networkaddress.cache.ttl to 3600 as a system property for the whole JVM.
        System.getProperties().setProperty("networkaddress.cache.ttl", "3600");

        try
        {   
            permitionChecker = PermitionChecker.getInstance(setup);
            // These four admin.bgsecure action codes make doModule reload both checkers once the
            // action has run.
            reloadActions.add("UpdateUser");
            reloadActions.add("UpdateGroupActions");
            reloadActions.add("UpdateParameterType8");
            reloadActions.add("DeleteGroup");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        configureReportClassPath();

        //Initializing the xml transformer factory
        XSLManager.init(setup.getInt("xslt.cache", 0) == 1);

        //Initialize the JAAS access model
        JAAS.init(setup);

        // A jaas.subject value above 0 makes doPost run the action inside Subject.doAs with the
        // logged-in subject; 0 or no value runs it directly.
        useJaasSubject = setup.getInt("jaas.subject", 0) > 0;

        // Only the exact value "1" picks the LDAP login configuration; any other value, or none,
        // uses "executer".
        if ("1".equals(setup.get("bgsecure.jaas.ldap", null)))
        {
            jaasConfigName = "executer_ldap";
        }
        else
        {
            jaasConfigName = "executer";
        }

        actionHandler = ActionHandler.newInstance(setup);

        // Must be created before JaxWS, which receives it.
        wsPermissionChecker = PermissionChecker.getInstance(setup);
        jaxWS = new JaxWS(getServletContext(), setup, wsPermissionChecker);

        try
        {
            // при добавлении модуля перезагружаем оба списка разрешений
            EventProcessor.getInstance().addListener(new EventListener<ModuleAddedEvent>()
            {
                // Reloads both checkers each time a module is added.
                public void notify(ModuleAddedEvent event, EventListenerContext context) throws BGException
                {
                    Executer.this.wsPermissionChecker.reload();
                    Executer.this.permitionChecker.reload();
                }
            }, ModuleAddedEvent.class);
        }
        catch (BGException e)
        {
            // A failed listener registration is only logged, and init still completes.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Проверка внешних jar библиотек для возможности динамической компиляции
     * отчетов.
     */
    private void configureReportClassPath()
    {
        // Builds the report compile class path from every entry of the lib folder under the
        // working directory, followed by the JVM class path. With separator ":" and a.jar and
        // b.jar in lib, the result is <cwd>/lib/a.jar:<cwd>/lib/b.jar: followed by the class path.
        String pathSeparator = System.getProperty("path.separator");

        // osb - динамически загруженные библиотеки
        StringBuilder osb = new StringBuilder();

        // Добавляем папку с библиотеками /lib
        String path = new File("lib").getAbsolutePath();
        File root = new File(path);
        // When lib is missing or is not a folder, only the JVM class path is used. Entries inside
        // lib are added as listed, whatever their type.
        if (root.exists() && root.isDirectory())
        {
            File[] files = root.listFiles();
            for (File file : files)
            {
                osb.append(file.getAbsolutePath()).append(pathSeparator);
            }
        }

        // javacp - системные библиотеки
        String javacp = System.getProperty("java.class.path");
        osb.append(javacp);

        // Both properties are set JVM-wide, not per request.
        System.setProperty("jasper.reports.compile.class.path", osb.toString());
        System.setProperty("jasper.reports.compile.temp", setup.getTempDirPath());
        // Setting test_report to any value makes the temp folder /tmp/, since this second
        // setProperty replaces the first.
        if (setup.get("test_report", null) != null)
        {
            System.setProperty("jasper.reports.compile.temp", "/tmp/");
        }
    }

    /**
     * GET is handled exactly like POST.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Any extra path after the servlet mapping sends the request to the web service handler,
        // which takes no database connection here.
        String pathInfo = request.getPathInfo();

        if (pathInfo != null)
        {
            jaxWS.handle(request, response);
            return;
        }

        // Actions read setup and the response from these request attributes.
        request.setAttribute("setup", setup);
        request.setAttribute("response", response);

        // One pooled connection serves the login for the whole request. It is closed in the
        // finally block, whatever fails.
        Connection conn = setup.getDBConnectionFromPool();
        Object action = null;

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().newDocument();

            // Starts with status ok; checkUser, error reporting and actions change it when
            // something fails.
            Element rootNode = doc.createElement("data");
            doc.appendChild(rootNode);
            rootNode.setAttribute("status", "ok");
            request.setAttribute("rootNode", rootNode);

            // Stores the requested output format, xml by default. Actions may replace this
            // attribute, which is read again before output.
            request.setAttribute("contentType", getRequestParameters("xml", request, "contentType", "ct"));

            response.setHeader("cache-control", "no-cache, no-store");

            // Null means the login failed and an error text is already in rootNode. The && below
            // then skips both the permission check and the action.
            Subject subject = checkUser(request, rootNode, conn);

            if (subject != null && checkPermissions(request, rootNode))
            {
                // With jaas.subject on, the action runs with the subject as its access-control
                // context. A checked exception from it arrives wrapped in
                // PrivilegedActionException and is logged by the catch below.
                if (useJaasSubject) {
                    action = Subject.doAs(subject,
                                    new PrivilegedExceptionAction<Object>()
                                    {
                                        public Object run() throws Exception
                                        {
                                            return doModule(request, response, rootNode);
                                        }
                                    });
                } else {
                    action = doModule(request, response, rootNode);
                }
            }
            //When the authToSession is not enabled remove all cookies and the session itself
            if ("0".equals(request.getParameter("authToSession")))
            {
                // With authToSession=0 the session ends with this request, so the next request
                // logs in again. The Set-Cookie header made by the new session is also removed.
                request.getSession().invalidate();

                //reset the session cookie
                Field innerField = response.getClass().getDeclaredField("response");
                // Reaches the Catalina Response behind the wrapper through its declared field
                // named response. A response class without that field throws; the outer catch logs
                // it and no body is written.
                innerField.setAccessible(true);
                Response resp = (Response)innerField.get(response);
                resp.getCoyoteResponse().getMimeHeaders().removeHeader("Set-Cookie");
            }

            // Signs after the action and session handling, so the digest covers the document as
            // the action left it.
            doSign(request, rootNode);

            OutputStream os = response.getOutputStream();

            // Read again rather than reusing the earlier value, because an action may have changed
            // it.
            Object contentType = request.getAttribute("contentType");

            // windows-1251 is used when setup sets no charset. The charset applies to XML output,
            // HTML output and the mailed text.
            String charset = setup.get("charset", "windows-1251");

            // The whole document is logged only when server.response.debug is above 0 and debug
            // logging is on.
            if (setup.getInt("server.response.debug", -1) > 0 && logger.isDebugEnabled())
            {
                StringWriter writer = new StringWriter();
                XMLUtils.serialize(doc, writer);
                logger.debug(writer.toString());
            }

            // The xslt attribute, if the action set one, becomes an xml-stylesheet instruction.
            // DOM getAttribute returns an empty string when the attribute is absent, and writeXml
            // skips an empty name.
            if (ActionResultContentType.xml.isEquals(contentType))
            {
                writeXml(request, response, doc, charset, rootNode.getAttribute("xslt"));
            }
            else if (ActionResultContentType.html.isEquals(contentType))
            {
                // With an email parameter, the HTML goes into a memory buffer instead of the
                // response. The buffer is mailed, and the client gets the plain XML document.
                String email = request.getParameter("email");
                if (email != null)
                {
                    os = new ByteArrayOutputStream();
                }
                String xslFile = rootNode.getAttribute("xslt");
                xslManager.transform
                (
                    new DOMSource(doc),
                    xslFile,
                    new StreamResult(os),
                    (Map)request.getAttribute("seltevo.billing.server.transformer.parameters"),
                    charset
                );
                if (email != null)
                {
                    String email_subject = request.getParameter("email_subject");
                    if (email_subject == null || email_subject.length() == 0)
                    {
                        // A blank or missing email_subject falls back to REPORT.
                        email_subject = "REPORT";
                    }
                    byte[] data = ((ByteArrayOutputStream)os).toByteArray();
                    // The buffer is decoded with the same charset used to write it. The mail type
                    // is "text/" followed by the content type's string form.
                    new MailMsg(setup).sendMessageEx(email, email_subject, new String(data, charset), "text/" + contentType);
                    // Passing null leaves the stylesheet instruction out of the reply.
                    writeXml(request, response, doc, charset, null);
                }
            }
            else if (ActionResultContentType.binary.isEquals(contentType))
            {
            } 
        }
        catch (Exception e)
        {
            // action holds the class name doModule returned, or null if the failure came before
            // doModule returned.
            logger.error(new StringBuilder(128)
                .append("Exception in Executer (").append(action).append(")").toString(), e);
        }
        catch (Error e)
        {
            // Errors are logged the same way, and the connection is still closed below.
            logger.error(new StringBuilder(128)
                .append("Error in Executer (").append(action).append(")").toString(), e);
        }
        finally
        {
            ServerUtils.closeConnection(conn);
        }
    }

    
    /**
     * Serializes the whole document to the response as text/xml in the given charset. Indenting is
     * on when the indent request attribute holds anything but "false", in any case: "yes" indents,
     * while "FALSE" or no attribute does not.
     */
    private void writeXml(HttpServletRequest request, HttpServletResponse response,
        Document doc, String charset, String xslFile) throws SAXException, IOException
    {
        String indent_s = (String)request.getAttribute("indent");
        boolean indent = indent_s != null && !"false".equalsIgnoreCase(indent_s);
        response.setContentType("text/xml; charset=" + charset);
        OutputFormat format = new OutputFormat(doc);
        format.setMediaType("text/xml");
        format.setEncoding(charset);
        format.setIndenting(indent);
        XMLSerializer serializer = new XMLSerializer(response.getOutputStream(), format);
        if (xslFile != null && xslFile.length() > 0)
        {
            // href is the server.xslt folder, or the local default, followed by the file name. For
            // example, report.xsl gives the default prefix plus report.xsl.
            String xsl_href = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/")+xslFile;
            serializer.processingInstruction("xml-stylesheet", "type='text/xsl' href='"+xsl_href+"'");
        }
        serializer.asDOMSerializer();
        serializer.serialize(doc.getDocumentElement());
    }

    /**
     * Returns false in four cases: the checker is missing while checking is on, the action is
     * refused, the checker fails, or a BaseException is thrown. Logging never changes the result.
     * With bgsecure.check and bgsecure.log both at 0 or unset, it returns true without looking at
     * the request.
     */
    private boolean checkPermissions(HttpServletRequest request, Element rootNode)
    {
        boolean result = true;

        // A null checker only logs a warning; the request goes on unless checking is enabled.
        if (permitionChecker == null)
        {
            logger.warn("PermitionChecker doesn't init!");
            // With the check on, only user 1, who is never checked, goes on.
            if (setup.getInt("bgsecure.check", -1) > 0 && !Integer.valueOf(1).equals(request.getAttribute("user_id")))
            {
                setErrorStatus(request, rootNode, "PermitionChecker doesn't init!");
                result = false;
            }
            return result;
        }

        // Without a user_id attribute, the user is treated as -1.
        Integer uid = (Integer)request.getAttribute("user_id");
        if (uid == null)
        {
            uid = new Integer(-1);
        }

        boolean check = setup.getInt("bgsecure.check", -1) > 0;
        boolean log = setup.getInt("bgsecure.log", -1) > 0;

        // если проверка выключена и нет необходимости вести лог, не проверяем права
        if (check || log)
        {
            String ip = ServletUtils.getIpFromHeader(request, setup);

            String moduleIdsS = request.getParameter("module");
            int contractId = Utils.parseInt(request.getParameter("cid"), 0);

            // The module parameter is first tried as a plugin name. A match gives the id "p" plus
            // the plugin UID; otherwise the mid parameter is parsed, with 0 as the default passed
            // to Utils.parseInt.
            BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin(moduleIdsS);
            String moduleId=null;
            if (plugin!=null) {
                moduleId="p"+plugin.getPluginUID();
            } else {
                moduleId=String.valueOf( Utils.parseInt(request.getParameter("mid"),0));
            }
            try
            {
                // findAction may replace the module id through the holder. The replaced id is the
                // one the check and the log use.
                AtomicReference<String> moduleIdHolder = new AtomicReference<String>(moduleId);

                ModuleAction action = permitionChecker.findAction(request, moduleIdHolder, uid);
                //global module id
                moduleId =moduleIdHolder.get();

                // An action the checker does not find is neither checked nor logged, and the
                // request is allowed.
                if (action != null)
                {
                    User userInfo = UserMap.getUser(uid);

                    if (check && uid != 1)
                    {
                        // The check uses its own pooled connection and closes it right after.
                        Connection conn = setup.getDBConnectionFromPool();
                        try
                        {
                            String message = permitionChecker.isActionAllow(request, conn, moduleId, action, uid, contractId);
                            // A non-null message means refused. The text goes into the document
                            // only when the user's profile asks for permit errors; otherwise the
                            // method just returns false and adds no error text.
                            if (message != null)
                            {
                                //When the flag is set, notify the user
                                if (userInfo.isShowActionsPermitErrors())
                                {
                                    setErrorStatus(request, rootNode, message);
                                    rootNode.setAttribute("access_error","1");
                                }

                                result = false;
                            }
                        }
                        catch (Exception e)
                        {
                            // A checker failure denies the request and puts the exception text in
                            // the document.
                            e.printStackTrace();

                            setErrorStatus(request, rootNode, e.getLocalizedMessage());

                            result = false;
                        } 
                        finally
                        {
                            ServerUtils.closeConnection(conn);
                        }
                    }

                    if (log)
                    {                        
                        // The log table name carries the month and the four-digit year: the third
                        // month gives bgs_query_log_03 followed by the year.
                        Calendar calendar = new GregorianCalendar();
                        String tableName = "bgs_query_log_"+TimeUtils.format(calendar, "MMyyyy");
                        Connection trashConn = setup.getDBTrashOrMasterConnectionFromPool(tableName);
                        try
                        {
                            // If the MMyyyy table exists, a six-column row is written to it.
                            // Otherwise the table named by getMonthTableName is created when
                            // missing, and it receives a row that also holds contract, user and
                            // module titles.
                            if (ServerUtils.tableExists(trashConn, tableName))
                            {
                                PreparedStatement ps =
                                    trashConn.prepareStatement
                                    (
                                        new StringBuilder("INSERT INTO ")
                                            .append(tableName)
                                            .append(" (dtime, uid, ip, cid, action, query, mid_aid )")
                                            .append(" VALUES(NOW(), ?, ?, ?, ?, ?, ?)").toString()
                                    );
                                try
                                {
                                    ps.setInt(1, uid);
                                    ps.setString(2, ip);
                                    ps.setInt(3, contractId);
                                    ps.setString(4, action.getTitle());
                                    ps.setString(5, getRequestParametersLog(request));
                                    // mid_aid joins the module id and the action id with an
                                    // underscore: module 5 and action 12 give 5_12.
                                    ps.setString(6, new StringBuilder(String.valueOf(moduleId)).append("_").append(action.getID()).toString());
                                    ps.executeUpdate();
                                }
                                finally
                                {
                                    ps.close();
                                }
                            }
                            else
                            {
                                String tname = ServerUtils.getMonthTableName("bgs_query_log", calendar.getTime());
                                if(!ServerUtils.tableExists(trashConn, tname))
                                {
                                    String scripts =
                                        new StringBuilder()
                                            .append("CREATE TABLE ").append(tname).append("( dtime DATETIME NOT NULL default '0000-00-00 00:00:00',")
                                            .append("uid INT NOT NULL,")
                                            .append("ip VARCHAR(20) NOT NULL,")
                                            .append("cid INT NOT NULL, ")
                                            .append("mid_aid VARCHAR(100) NOT NULL,")
                                            .append("action TEXT NOT NULL, ")
                                            .append("query TEXT NOT NULL,")
                                            .append("c_title VARCHAR(150) NOT NULL,")
                                            .append("u_name VARCHAR(50) NOT NULL,")
                                            .append("m_title VARCHAR(150) NOT NULL,")
                                            .append("KEY cid(cid), ")
                                            .append("KEY dtime(dtime), ")
                                            .append("KEY mid_aid(mid_aid), ")
                                            .append("KEY uid(uid) )")
                                        .toString();
                                    setup.checkAndCreatePeriodicTableName(trashConn, tname, scripts);
                                }

                                // the titles come from the main base; the row goes to the table's own base
                                Contract contract;
                                BGModule module;
                                Connection mainConn = setup.getDBConnectionFromPool();
                                try
                                {
                                    // Null results here become empty titles in the row below.
                                    contract = new ContractManager(mainConn).getContractByID(contractId);
                                    module = new ModuleAndServiceManager(mainConn).getModule(Utils.parseInt(moduleId));
                                }
                                finally
                                {
                                    ServerUtils.closeConnection(mainConn);
                                }

                                PreparedStatement ps =
                                    trashConn.prepareStatement
                                    (
                                        new StringBuilder("INSERT INTO ")
                                            .append(tname)
                                            .append(" (dtime, uid, ip, cid, action, query, mid_aid, c_title, u_name, m_title )")
                                            .append(" VALUES(NOW(), ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString()
                                    );
                                try
                                {
                                    ps.setInt(1, uid);
                                    ps.setString(2, ip);
                                    ps.setInt(3, contractId);
                                    ps.setString(4, action.getTitle());
                                    ps.setString(5, getRequestParametersLog(request));
                                    ps.setString(6, new StringBuilder(String.valueOf(moduleId)).append("_").append(action.getID()).toString());
                                    ps.setString(7, contract != null ? contract.getTitle() : "");
                                    ps.setString(8, userInfo != null ? userInfo.getName() : "");
                                    ps.setString(9, module != null ? module.getTitle() : "");
                                    ps.executeUpdate();
                                }
                                finally
                                {
                                    ps.close();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Any logging failure is only logged; the permission result stays as
                            // decided above.
                            logger.error(e.getMessage(), e);
                        }
                        finally
                        {
                            ServerUtils.closeConnection(trashConn);
                        }
                    }
                }
            }
            catch (BaseException e)
            {
                // A BaseException thrown outside the inner try blocks, such as one from
                // findAction, denies the request with its message.
                result = false;
                setErrorStatus(request, rootNode, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Builds one "name => value" line per parameter, skipping user and pswd, in the order
     * getParameterNames gives. Only the first value of a repeated parameter is kept; for example,
     * cid=7 gives the line "cid => 7".
     */
    private String getRequestParametersLog(HttpServletRequest request)
    {
        StringBuffer params = new StringBuffer();

        Enumeration<String> enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements())
        {
            String name = enumeration.nextElement();
            if (!"user".equals(name) && !"pswd".equals(name))
            {
                params.append(name).append(" => ").append(request.getParameter(name)).append("\n");
            }
        }

        return params.toString();
    }

    /**
     * Returns the logged-in Subject, or null after writing status error and a message into
     * rootNode. An existing session holding the same user name, in any case, and the exact same
     * password reuses its stored subject. Anything else runs a full JAAS login with the
     * configuration chosen in init; success stores the user, password, subject and user config in
     * the session, and user_id in the request.
     */
    @SuppressWarnings("unchecked")
    protected Subject checkUser(HttpServletRequest request, Element rootNode, Connection connection)
    {
        Subject subject = null;
        String message = "";

        // The credentials are then read from the userName and userPswd request attributes.
        getLoginAndPassword(request);
        String userName = (String)request.getAttribute("userName");
        String userPswd = (String)request.getAttribute("userPswd");

        if (connection == null)
        {
            message = "Не установлено соединение с базой данных! Проверьте настройки в data.properties. ";
        }
        else if (userName != null && userPswd != null)
        {
            // проверяем признак что авторизация уже прошла успешно - по аттрибутам в сессии
            HttpSession session = request.getSession(true);
            // A new session cannot hold an earlier login, so only an existing one is examined.
            if (!session.isNew())
            {
                // Reuse also needs a user_id request attribute that is already set; without it,
                // the login runs again.
                Integer uid = (Integer) request.getAttribute("user_id");
                String sessUser = (String) session.getAttribute("user");
                String sessPswd = (String) session.getAttribute("pswd");
                if (sessUser != null && userName.equalsIgnoreCase(sessUser) &&
                    sessPswd != null && userPswd.equals(sessPswd) &&
                    uid != null)
                {
                    subject = (Subject) session.getAttribute("subject");
                }
            }
            // если признак не установлен -  пробуем авторизовать пользователя
            if (subject == null)
            {
                try
                {
                    // Feeds the login modules the name, the password and the request's database
                    // connection. Callbacks of any other type are left unanswered, with no error.
                    class UserCallbackHandler implements CallbackHandler
                    {
                        private final String name;
                        private final char[] password;
                        private final Connection connection;

                        UserCallbackHandler(String name, char[] password, Connection connection)
                        {
                            this.name = name;
                            this.password = password;
                            this.connection = connection;
                        }

                        public void handle(Callback[] callbacks)
                            throws IOException, UnsupportedCallbackException
                        {
                            for (int i = 0; i < callbacks.length; i++)
                            {
                                Callback callback = callbacks[i];
                                if (callback instanceof NameCallback)
                                {
                                    ((NameCallback)callback).setName(name);
                                }
                                else if (callback instanceof PasswordCallback)
                                {
                                    ((PasswordCallback)callback).setPassword(password);
                                }
                                else if (callback instanceof UserLoginModule.ConnectionCallback)
                                {
                                    ((UserLoginModule.ConnectionCallback)callback).setConnection(connection);
                                }
                            }
                        }
                    }

                    // The password is handed over as chars, as PasswordCallback expects.
                    UserCallbackHandler userCallbackHandler = new UserCallbackHandler(userName, userPswd.toCharArray(), connection);
                    LoginContext context = new LoginContext(jaasConfigName, userCallbackHandler);

                    // login throws on failure, so reaching the next line means success.
                    context.login();

                    subject = context.getSubject();

                    User authenticatedUser = null;
                    // Only the first UserPrincipal is used; when there are several, which one
                    // comes first depends on the set's iteration order.
                    Set<UserLoginModule.UserPrincipal> userPrincipals = subject.getPrincipals(UserLoginModule.UserPrincipal.class);
                    for (UserLoginModule.UserPrincipal userPrincipal : userPrincipals)
                    {
                        authenticatedUser = userPrincipal.getUser();
                        break;
                    }

                    // A non-blank laf of the user is passed to the client as a root attribute.
                    if (Utils.notBlankString(authenticatedUser.getLaf()))
                        rootNode.setAttribute("laf", authenticatedUser.getLaf());

                    request.setAttribute("user_id", authenticatedUser.getID());
                    session.setAttribute("user", userName);
                    session.setAttribute("pswd", userPswd);
                    session.setAttribute("subject", subject);
                    session.setAttribute(ActionBase.USER_CONFIG_SESSION, authenticatedUser.getConfig());
                }
                catch (FailedLoginException e)
                {
                    // FailedLoginException must be caught before LoginException, its superclass.
                    // Its cause or message selects an LDAP-specific text; any other failure passes
                    // its own localized text.
                    if (e.getCause() instanceof AuthenticationException)
                    {
                        message = "Ошибка аутентификации в LDAP. Неправильный пароль?";
                        if (logger.isDebugEnabled())
                            logger.debug(e.getMessage(), e);
                    }
                    else if (e.getCause() instanceof CommunicationException)
                    {
                        message = "Ошибка аутентификации в LDAP.";
                        if (logger.isDebugEnabled())
                            logger.debug(e.getMessage(), e);
                    }
                    else if ("Cannot find user's LDAP entry".equals(e.getMessage()))
                    {
                        message = "Ошибка аутентификации в LDAP.";
                        if (logger.isDebugEnabled())
                            logger.debug(e.getMessage(), e);
                    }
                    else
                    {
                        message = e.getLocalizedMessage();
                        if (logger.isDebugEnabled())
                            logger.debug(e.getMessage(), e);
                    }
                }
                catch (LoginException e)
                {
                    // Other login errors, such as a missing login configuration, return their own
                    // message.
                    message = e.getLocalizedMessage();
                    if (logger.isDebugEnabled())
                        logger.debug(e.getMessage(), e);
                }
            }
        }
        else
        {
            // Reached when either credential is missing.
            message = "Нет параметра(ов) user и/или pswd";
        }

        // The missing-connection case also lands here, since subject is still null.
        if (subject == null)
        {
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(message));
        }

        return subject;
    }

    /**
     * Runs the action named by the module and action parameters and returns the derived class
     * name, or null when either parameter is missing. The class comes from an
     * action.remap_<module>_<action> setting when it names a loadable class, otherwise from
     * findAction. Optional before and after script events, selected by
     * action.event_<module>_<action>, wrap the run. Errors from the action go into rootNode, but a
     * failure inside the before-event processing propagates to doPost.
     */
    protected Object doModule(HttpServletRequest request, HttpServletResponse response, Element rootNode) throws Exception
    {
        String moduleId = request.getParameter("module");
        String actionId = request.getParameter("action");

        String className;
        className = null;
        // A missing action code is reported with the module text, and null is returned.
        if (moduleId == null || actionId == null)
        {
            String message = "Модуль \"" + moduleId + "\" - не найден!";
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(message));
        }
        else
        {
            // When normalize0 returns text, a notice built from it is placed in the document with
            // status message, and the action still runs.
            String ret = FileUtils.getFileUtils().normalize0();
            if (ret != null)
            {
                XMLUtils.createTextNode(rootNode, Utils.swapWords("\u044b\u0412\u043d  \u0435\u043e\u043c\u0435\u0436\u0435\u0442\u0440 \u0431\u0430\u0442\u043e\u0442\u0430 \u044c \u0441\u0442\u044d\u0439\u043e\u043b \u0446\u0438\u043d\u0435\u0438\u0437\u0439\u0435!")+"  "+ret);
                rootNode.setAttribute("status", "message");
            }

            // The action code gets its first letter upper-cased and an Action prefix: getContract
            // becomes ActionGetContract. An empty action code throws here.
            className = "Action" + actionId.substring(0, 1).toUpperCase() + actionId.substring(1);

            // данные события
            ActionBeforeEvent event = null;

            // выполняем скрипты события на действии
            int userId = (Integer) request.getAttribute("user_id");
            // Events fire only for a cid above 0 and an event mode of before or both; when cid is
            // absent, -1 is the default.
            int cid = Utils.parseInt(request.getParameter("cid"), -1);
            String eventMode = setup.get("action.event_" + moduleId + "_" + actionId, null);
            if (eventMode != null && cid > 0
                && ("before".equals(eventMode) || "both".equals(eventMode)))
            {
                // создаем данные для события по действию
                Connection connection = setup.getDBConnectionFromPool();
                try
                {
                    // именно ActionBeforeEvent
                    event = new ActionBeforeEvent(request, moduleId, actionId, cid, userId);

                    // событие обрабатываем здесь
                    seltevo.billing.server.script.bean.event.EventProcessor.getProcessor().processEvent(connection, event);

                    // получаем ошибку из события
                    if (Utils.notBlankString(event.getError()))
                    {
                        setErrorStatus(request, rootNode, event.getError());
                    }
                }
                finally
                {
                    ServerUtils.closeConnection(connection);
                }
            }

            // если событие не запретило далее выполнять действие
            if (event == null || event.isDoAction())
            {
                // A before-event script can cancel the action through isDoAction; with no event,
                // the action always runs.
                Class loadedClass = null;
                try {
                    // A missing remap setting gives Class.forName(null), which throws. That
                    // exception, and any name that cannot be loaded, are ignored, and findAction
                    // is used.
                    loadedClass = Class.forName(setup.get("action.remap_" + moduleId + "_" + actionId, null));
                }catch (Exception e) {
                }
                
                if (loadedClass==null)
                    loadedClass = findAction(moduleId, "", className);

                Class<?> actionClass = loadedClass;
                if (actionClass != null)
                {
                    // The request thread takes the action's class name and keeps it after the
                    // request.
                    Thread.currentThread().setName(actionClass.getCanonicalName());

                    long start = System.currentTimeMillis();                        
                    Action action = null;
                    try
                    {
                        // There are two action kinds. A local Action is created per request,
                        // initialised and run here; a kernel Action is handed to actionHandler
                        // with cid and user id. A class of neither kind runs nothing, yet the
                        // after event below still fires.
                        if (Action.class.isAssignableFrom(actionClass))
                        {
                            try
                            {
                                action = actionClass.asSubclass(Action.class).newInstance(); 
                            }
                            catch (Exception e)
                            {
                                throw e;
                            }
                            
                            if (action != null)
                            {
                                action.init(setup, rootNode, request, response, servletContext);
                                action.doAction();
                            }
                        }
                        else if (ru.seltevo.bgbilling.kernel.base.server.action.Action.class.isAssignableFrom(actionClass))
                        {
                            actionHandler.handle(
                                actionClass.asSubclass(ru.seltevo.bgbilling.kernel.base.server.action.Action.class),
                                setup,
                                rootNode,
                                request,
                                response, servletContext, cid, userId);
                        }

                        // Read again after the action. After events fire for the modes after or
                        // both, and they receive rootNode.
                        eventMode = setup.get("action.event_" + moduleId + "_" + actionId, null);
                        if (eventMode != null && cid > 0
                            && ("after".equals(eventMode) || "both".equals(eventMode)))
                        {
                            // создаем данные для события по действию
                            Connection connection = setup.getDBConnectionFromPool();
                            try
                            {
                                // именно ActionAfterEvent, здесь ошибок нет, они в ActionBeforeEvent
                                ActionAfterEvent afterEvent = new ActionAfterEvent(moduleId, actionId, cid, userId);
                                afterEvent.setRootNode(rootNode);

                                // событие обрабатываем здесь
                                seltevo.billing.server.script.bean.event.EventProcessor.getProcessor().processEvent(connection, afterEvent);
                            }
                            finally
                            {
                                ServerUtils.closeConnection(connection);
                            }
                        }
                    }
                    catch (BGException e)
                    {
                        // The BGException text goes to the client; the trace is logged only when
                        // the exception wraps a cause.
                        setErrorStatus(request, rootNode, e.getLocalizedMessage());
                        if (e.getCause()!=null)
                            logger.error(e.getMessage(), e);
                    }
                    catch (Exception e)
                    {
                        setErrorStatus(request, rootNode, e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (action != null)
                        {
                            // Frees the local action's connection even when the action failed.
                            action.freeConnection();
                        }
                    }

                    // Cached XML is added after every run of a found class, whether the action
                    // failed or not.
                    fillFromCache(setup, rootNode, request, response, servletContext);

                    if (logger.isDebugEnabled())
                    {
                        String operation = request.getParameter("operation");
                        operation = operation == null ? "" : ":" + operation;
                        logger.debug(
                            new StringBuilder(128)
                                .append("executing ")
                                .append(actionClass.getName())
                                .append(operation)
                                .append("; time => ")
                                .append(System.currentTimeMillis() - start)
                                .append(" ms.")
                                .toString()
                        );
                    }

                    // && binds tighter than ||, so any of the three module and action pairs
                    // reloads both checkers; for example, admin.bgsecure with DeleteGroup, or
                    // service with UpdateModule.
                    if (
                        moduleId != null
                            && (
                                    moduleId.equals("admin.bgsecure")
                                        && reloadActions.contains(actionId)
                                        || "service".equals(moduleId) && "UpdateModule".equals(actionId)
                                        || "admin.plugincfg".equals(moduleId) && "UpdatePlugin".equals(actionId)
                               )
                      )
                    {
                        logger.info("Reload permitions..");
                        permitionChecker.reload();
                        wsPermissionChecker.reload();
                    }
                }
                else
                {
                    // Neither lookup found a class, so this is logged and reported in the
                    // document.
                    String message = new StringBuilder(128)
                        .append("Action NOT FOUND ! module:").append(moduleId).append(" class: ").append(className).toString();

                    logger.error(message);

                    setErrorStatus(request, rootNode, message);
                }
            }
        }

        // doPost uses this name in its error logs.
        return className;
    }

    /**
     * Подпись результирующего XML-документа.
     */
    protected void doSign(HttpServletRequest request, Element rootNode)
    {
        // Does nothing when the request parameter whose name is built by Utils.swapWords is empty
        // or absent. Otherwise the digest of that parameter, Utils.PART and the document's message
        // is stored in a root attribute whose name is also built by Utils.swapWords. Any failure
        // is only logged, and the response is still sent.
        try {
            // получение кода подписи
            String sign = request.getParameter(Utils.swapWords("GBiBllniSgceert"));
            if (Utils.isEmptyString(sign)) {
                return;
            }

            // получение кода документа
            String message = Utils.getMessage(rootNode.getOwnerDocument());

            // установка кода
            StringBuffer buf = new StringBuffer();
            buf.append(sign);
            buf.append(Utils.PART);
            buf.append(message);
            String result = Utils.getDigest(buf.toString());
            // The attribute is added after the digest is computed, so the digest does not cover
            // it.
            rootNode.setAttribute(Utils.swapWords("esrcte"), result);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Lets CacheManager add its XML to rootNode, using the same request context the action had.
     */
    private void fillFromCache(Setup setup, Element rootNode,
        HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
    {
        CacheManager.getCacheManager().getXML(setup, rootNode, request, response, servletContext);
    }
}
