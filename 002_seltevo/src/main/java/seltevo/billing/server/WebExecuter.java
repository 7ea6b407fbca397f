/*
 * Serves subscriber web pages: GET and POST both run doPost, which makes sure the session holds a
 * logged-in contract (webLogin), optionally switches the current contract, logs the request, and
 * applies a request limit guarded by a captcha. It then checks module access and runs the
 * requested action, which fills a DOM tree rooted at "data" or request attributes. It adds menu,
 * news and contract data and renders the result as XML with a stylesheet instruction, as HTML
 * through XSLT, as JSON, or by forwarding to a JSP. State travels between requests in session
 * attributes: clientid, contract_current, contract_general, contract_sublist, the per-contract
 * allowed module list and menu caches, and the contract_data cache. init must run before any
 * request because it creates the setup, the counter, the document builder and the action handler.
 * The class cache menuMap is shared by all requests and guarded by locking on the map itself.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.news.bean.NewsManager;
import seltevo.billing.server.bean.MenuItem;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.admin.auth.http.HttpAuthException;
import seltevo.billing.server.contract.logon.ContractAuth;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.util.captcha.Captcha;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.action.ActionHandler;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class WebExecuter extends CommonExecuter
{
	/**
	 * Counts requests per client id; when checkRequestCount fails, the client must pass a captcha
	 * before the page is served.
	 */
	private WebRequestCounter requestCounter;
	/**
	 * Created once in init and shared by all requests, each of which gets a fresh Document from
	 * it; if creation fails it stays null and the exception is only printed.
	 */
	private DocumentBuilder docBuilder;
	/**
	 * Runs actions of the kernel Action type, as opposed to the web Action type that executeAction
	 * instantiates itself.
	 */
	private ActionHandler actionHandler;
	
	@Override
	public void init()
	{
		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();

		// The setup is also published in the servlet context under "web_setup" so other components
		// of the web application can read it.
		setup = Server.getSetupData();
		requestCounter = new WebRequestCounter(setup);
		getServletContext().setAttribute("web_setup", setup);
		
        // Stylesheet caching is on only when the setup value xslt.cache is exactly 1; the default
        // 0 turns it off.
        XSLManager.init(setup.getInt("xslt.cache", 0) == 1);
		// Must be set before newDocumentBuilder, because the factory settings are copied into the
		// builder when it is created.
		dFactory.setNamespaceAware(true);
		
		try
		{
			docBuilder = dFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException ex)
		{
			ex.printStackTrace();
		}
		
		actionHandler = ActionHandler.newWebInstance(setup);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Delegates so that GET and POST requests behave identically.
		doPost(request, response);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// forms come back in the charset of the pages
		request.setCharacterEncoding(setup.get("web.charset.html", "windows-1251"));
		// The pooled connection is held for the whole request and released in the finally block,
		// including on the early return after a failed login.
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		HttpSession session = request.getSession();

		request.setAttribute("setup", setup);
		request.setAttribute("response", response);
		
		// Runs before the login check, so it sees the request even when the login page is shown
		// instead.
		rememberBackUrl(request);
		
		try
        {
	        Document doc = null;
	        Element rootNode = null;
	        
	        // a subscriber logs in before anything of the request is used
	        if (session.getAttribute("clientid") == null && !webLogin(request, response, session))
	        	return;
	        // Re-read because webLogin invalidates the old session and creates a new one; the
	        // earlier reference would point at the invalidated session.
	        session = request.getSession();

	        // With no parameters the defaults give module and mid "contract" and action "menu",
	        // i.e. the main page.
	        String module = getParameter(request, "module", "contract");
	        String mid = getParameter(request, "mid", "contract");
	        String action = getParameter(request, "action", "menu");
	        
			// A switch is accepted only for the general contract or one of its sub contracts.
			// Example: current 10, general 5, sublist [10, 11]; contractId=11 makes 11 current and
			// sets clientid to 11, while contractId=99 changes nothing.
			int cid = Utils.parseInt(request.getParameter("contractId"), -1);
			if (cid > 0)
			{
				// смена лицевого
				Contract contract = (Contract)session.getAttribute("contract_current");
				
				if(contract.getId() != cid)
				{
					// перейти на основной лицевой?
					contract = (Contract)session.getAttribute("contract_general");
					if (contract.getId() == cid)
					{
						session.setAttribute("contract_current", contract);
						session.setAttribute("clientid", contract.getId());
					}
					else
					{
						// поиск среди дополнительных лицевых
						List<Contract> subContractList = (List<Contract>)session.getAttribute("contract_sublist");
						if(subContractList != null)
						{
							for(Contract testContract : subContractList)
							{
								if(testContract.getId() == cid)
								{
									session.setAttribute("contract_current", testContract);
									session.setAttribute("clientid", testContract.getId());
									break;
								}
							}
						}
					}
				}
			}
			
			// Logged after the switch, so the log row carries the client id that this request is
			// served for.
			logRequest(request);

			doc = docBuilder.newDocument();
			rootNode = doc.createElement("data");
	        doc.appendChild(rootNode);
	        
	        // Starts from setup key web.mode, falling back to the web.mode system property and
	        // then to html; the request parameters contentType and ct are also passed to
	        // getRequestParameters.
	        Object webMode = getRequestParameters(setup.get("web.mode", System.getProperty("web.mode", "html")), request, "contentType", "ct");
	        
	        Integer clid = (Integer)session.getAttribute("clientid");
	        
	        // Without a client id the request ends here with no body written.
	        if (clid != null)
	        {
	        	String xsltFile = null;
	        	PrintWriter out = null;
	        	
	        	boolean canAccess = true;
	        	// проверяем на количество запросов
	        	if (!requestCounter.checkRequestCount(clid))
	        	{
					canAccess = false;
					if (request.getParameter("getcaptcha") != null)
					{
						webMode = ActionResultContentType.binary; 
			            Captcha.captcha(request, response, session, false);
					} 
					else 
					{
						String captcha = getParameter(request, "captcha", null);

				        // проверяем на капчу
		        		if (!Captcha.validate(captcha, request, session))
		        		{
		        			// The badCode error appears only when a code was entered, so the first
		        			// page shown after reaching the limit carries no error.
		        			if(!Utils.isEmptyString(captcha))
		        			{
		        				// только если есть что сравнить
		        				Element error = XMLUtils.newElement(rootNode, "error");
		        				error.setAttribute("id", "badCode");								
		        			}
		        			
		        			// добавить рандом
		        			rootNode.setAttribute("rand", String.valueOf(System.currentTimeMillis() % 1000));
	        				canAccess = false;
	        				xsltFile = "limit_error.xsl";
		        		}
		        		else
		        		{
		        			// Marks the request for code that reads ResetLimit after a valid
		        			// captcha.
		        			request.setAttribute("ResetLimit", Boolean.TRUE);
		        			canAccess = true;
		        		}
					}
				}
	        	
	        	if (canAccess)
		        {
	        		rootNode.setAttribute("action", action);
	        		rootNode.setAttribute("module", module);
	        		rootNode.setAttribute("mid", mid);
	        		rootNode.setAttribute("year", String.valueOf(new GregorianCalendar().get(Calendar.YEAR)));
	        		request.setAttribute("action", action);
	        		request.setAttribute("module", module);
	        		request.setAttribute("mid", mid);
	        		
	        		Contract contract = (Contract)session.getAttribute("contract_current");
	        		
	        		// buildMenu stores this list; before the menu has been built it is computed
	        		// here from the contract's modules but not stored.
	        		Object list = session.getAttribute(contract.getId() + "_allowed_modules");
	        		if (list == null)
	        		{
	        			List<Integer> moduleList = new ArrayList<Integer>();
	        			for (BGModule bgModule : new ModuleAndServiceManager(conSlave).getContractModules(contract.getId()))
	        				moduleList.add(bgModule.getId());
	        			list = moduleList;
	        		}
	        		// проверка доступа к модулю
	        		if (list instanceof List)
	        		{
	        			// A mid that parses to 0 skips the access check.
	        			Integer moduleId = Utils.parseInt(mid);
	        				
	        			if (moduleId != 0 && !((List)list).contains(moduleId))
	        			{
	        				setErrorStatus(request, rootNode, "Невозможно использовать этот модуль!");
	        				// The Error is caught at the end of doPost, which flushes and closes
	        				// the writer without writing anything, so nothing after this point
	        				// runs for the request.
	        				throw new Error("Невозможно использовать этот модуль!");
	        			}
	        		}
	        		
	        		// имя модуля используется как имя xsl-файла
	        		if (module.indexOf('/') >= 0 || module.indexOf('\\') >= 0 || module.contains(".."))
	        		{
	        			setErrorStatus(request, rootNode, "Невозможно использовать этот модуль!");
	        			throw new Error("Невозможно использовать этот модуль!");
	        		}
	        		
        			// The action fills rootNode or request attributes depending on the mode, and
        			// may set the contentType request attribute.
        			executeAction(webMode, action, module, mid, request, response, rootNode);

        			// An action can override the output mode; for example, setting binary means it
        			// has already written the response, so menu, data and rendering are all
        			// skipped.
        			Object requestWebMode = request.getAttribute("contentType");
        			if(requestWebMode != null)
        				webMode = requestWebMode;
	        		
	        		if(!ActionResultContentType.binary.isEquals(webMode))
	        		{
		        		if (contract != null)
		        		{
			        		buildMenu(conSlave, contract, webMode, request, rootNode);
			        		
			       			// Keeps the contract that was current when this attribute was first
			       			// set, so later switches between contracts do not change it.
			       			Contract loggedAsContract = (Contract) session.getAttribute("logged_as_cid");
			       			if(loggedAsContract == null)
			       			{
			       				loggedAsContract = contract;
			       				session.setAttribute("logged_as_cid", contract);
			       			}
			       			
			       			Contract superContract = (Contract)session.getAttribute("contract_general");
				       		
				       		List<Contract> subContractList = (List<Contract>) session.getAttribute("contract_sublist");

				       		// News is added only to the menu page.
				       		if ("menu".equals(action))
				       			addNews(webMode, request, rootNode, contract.getGroups());
				       		
				       		if (ActionResultContentType.jsp.isEquals(webMode))
				       		{
				       			request.setAttribute("contract", contract);
				       			request.setAttribute("superContract", superContract);
				       			request.setAttribute("subContractList", subContractList);
				       		}
				       		else
				       		{
					       		addContractDataToXML(rootNode, contract);
	
					       		// Mode 2 shows a subscriber who logged in on a sub contract only
					       		// that contract; with the default 1, the sub contract list and the
					       		// super contract are shown.
					       		boolean showSubcontractOnly = setup.getInt("web.sub.contract.auth.mode", 1) == 2;
					       		if (loggedAsContract.isSub() && showSubcontractOnly)
					       		{
					       			// авторизовался на под-лицевом, отображаем только его 
					       			Element subContractEl = XMLUtils.newElement(rootNode, "sub_contract");
					       			addContractDataToXML(subContractEl, loggedAsContract);
					       		}
					       		else
					       		{
					       			if (subContractList != null)
					       			{
					       				Element subContracts = XMLUtils.newElement(rootNode, "sub_contracts");
					       				for (Contract subContract : subContractList)
					       				{
							       			Element item = XMLUtils.newElement(subContracts, "item");
							       			addContractDataToXML(item, subContract);
					       				}
					       			}
					       			if (superContract != null)
					       			{
						       			Element superContractEl = XMLUtils.newElement(rootNode, "super_contract");
						       			addContractDataToXML(superContractEl, superContract);
					       			}
					       		}
				       		}
		        		}
		        		
		        		// Full contract data is added only when web.add.contract is positive. It
		        		// is cached in a SoftReference, so the JVM may drop it under memory
		        		// pressure, and it is then rebuilt.
		        		if (setup.getInt("web.add.contract", -1) > 0)
		        		{
		        			SoftReference<Element> contractDataRef = (SoftReference<Element>) session.getAttribute("contract_data");
		        			Element contractData = contractDataRef != null ? contractDataRef.get() : null;
		        			Integer contractDataCid = (Integer) session.getAttribute("contract_data_cid");
		        			
		        			// кэш не для того договора
		        			if(contractData != null && contractDataCid != null && !contractDataCid.equals(clid))
		        				contractData = null;
		        			
		        			if (contractData == null)
		        			{
		        				Document contractDoc = XMLUtils.newDocument();
		        				contractData = contractDoc.createElement("contract_data");
		        				
		        				contractDoc.appendChild(contractData);
		
		        				XMLOutputFactory factory = XMLOutputFactory.newInstance();
		        		        // The StAX writer fills a separate document; its element must be
		        		        // imported at the append below, because a node from another
		        		        // document cannot be appended directly.
		        		        new ContractUtils(conSlave).addContractXML(clid, factory.createXMLStreamWriter(new DOMResult(contractData)), true);
		        		        session.setAttribute("contract_data", new SoftReference<Element>(contractData));
		        		        session.setAttribute("contract_data_cid", clid);
		        			}
	
							rootNode.appendChild(doc.importNode(contractData, true));
		        		}
		
		        		// Chooses main.xsl for module contract, otherwise the module name plus
		        		// .xsl, e.g. "inet" gives inet.xsl.
		        		if (module.equals("contract"))
		        		{
		        			xsltFile = "main.xsl";
		        		}
		        		else 
		        		{
		        			xsltFile = module+".xsl";
		        		}
	        		}
			    }//if canAccess
	        	
                // Set for every mode, including the captcha limit page.
                response.setHeader("cache-control", "no-cache, no-store");
				// Secure requests use web.xslt.https, falling back to web.xslt and then to the
				// built-in default; the file name is appended to that folder.
				if (ActionResultContentType.xml.isEquals(webMode))
                {
                	String charsetXML = setup.get("web.charset.xml", "windows-1251");
                	
		            StringBuilder xslt = new StringBuilder(60);
		            if(request.isSecure())
                    {
						xslt.append(setup.getFolderPathParam("web.xslt.https", setup.getFolderPathParam("web.xslt", "http://127.0.0.1:8080/bgbilling/xsl/")));
                    }
                    else 
                    {
                    	xslt.append(setup.getFolderPathParam("web.xslt", "http://127.0.0.1:8080/bgbilling/xsl/"));
                    }
                	xslt.append(xsltFile);
		            
					response.setContentType("text/xml; charset=" + charsetXML);
					out = response.getWriter();
		
					OutputFormat format = new OutputFormat( doc );
					format.setMediaType("text/xml");
					format.setEncoding(charsetXML);
					format.setIndenting(true);
					// The whole document is serialized into memory first and then written to the
					// response in one piece.
					StringWriter sw = new StringWriter();
					XMLSerializer serial = new XMLSerializer( sw, format );
					serial.asDOMSerializer();
					// инструкция xml-stylesheet пишется вручную
					serial.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + xslt + "\"");
					serial.serialize( doc.getDocumentElement() );
	
					out.write(sw.toString());
					out.flush();
					out.close();
                }
                else if (ActionResultContentType.html.isEquals(webMode))
                {
                	String charsetHTML = setup.get("web.charset.html", "windows-1251");
                	
					response.setContentType("text/html; charset=" + charsetHTML);
					out = response.getWriter();
					// In HTML mode the stylesheet is applied on the server, writing directly to
					// the response in the HTML charset.
					xslManager.transform(new DOMSource(doc), xsltFile, new StreamResult(out), null, charsetHTML);
	
					out.flush();
					out.close();
                }
                else if (ActionResultContentType.json.isEquals(webMode))
                {
					// The JSON body is the map that the action left in the dataMap request
					// attribute.
					JSONObject jsonObject = new JSONObject((Map<String, Object>) request.getAttribute("dataMap"));

                    String type = request.getHeader("Content-Type");

                    // Requests posted as multipart/form-data get a text/plain reply; all others
                    // get application/json.
                    if (type!=null && type.startsWith("multipart/form-data"))
                        response.setContentType("text/plain; charset=windows-1251");
                    else
                        response.setContentType("application/json; charset=windows-1251");

					out = response.getWriter();
					out.print(jsonObject.toString());
					out.flush();
					out.close();
                }
                else if (ActionResultContentType.jsp.isEquals(webMode))
                {
                    // The JSP reads the request attributes set above, such as contract,
                    // menuItemList and newsList.
                    RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/jspf/webcontent.jsp");
                    dispatcher.forward(request, response);
                }
				
				// Any code that put "invalidate" into the session ends it after the response has
				// been produced.
				if (session.getAttribute("invalidate") != null)
					session.invalidate();
	        }
        }
		catch (Exception e)
        {
	        e.printStackTrace();

			response.setContentType("text/plain; charset=windows-1251");

	        PrintWriter out = response.getWriter();
	        e.printStackTrace(out);
			out.flush();
			out.close();
			
			return;
        }
		catch (Error e)
        {
	        e.printStackTrace();

	        PrintWriter out = response.getWriter();

	    	out.flush();
			out.close();
			
			return;
        }
		finally
		{
			ServerUtils.closeConnection(conSlave);
		}
	}

	/**
	 * Logs the subscriber in (ContractAuth) and makes the contract current, its super contract general and their
	 * sub contracts the list to switch between; with no credentials the login page is shown, on a refusal the
	 * authentication error page.
	 */
	private boolean webLogin(HttpServletRequest request, HttpServletResponse response, HttpSession session)
		throws Exception
	{
		String user = request.getParameter("user");
		// With none of user, passwordOnce or an Authorization header, the login page is shown and
		// false tells doPost to stop.
		if (user == null && request.getParameter("passwordOnce") == null && request.getHeader("Authorization") == null)
		{
			request.getRequestDispatcher("/pubexecuter?module=admin&action=Login").forward(request, response);
			return false;
		}
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			Map<String, Object> attributes = new HashMap<String, Object>();
			// Copies every attribute, invalidates the session and restores the attributes into a
			// new one, so only the session id changes.
			for (Enumeration<?> en = session.getAttributeNames(); en.hasMoreElements();)
			{
				String name = (String)en.nextElement();
				attributes.put(name, session.getAttribute(name));
			}
			session.invalidate();
			session = request.getSession(true);
			for (Map.Entry<String, Object> entry : attributes.entrySet())
				session.setAttribute(entry.getKey(), entry.getValue());
			// The session is renewed before the login, so the logon log keeps the id that the
			// subscriber goes on with.
			Contract contract = new ContractAuth(setup).login(request, con, user, request.getParameter("pswd")).contract;
			ContractManager manager = new ContractManager(con);
			// For a sub contract the general contract is its super contract; the sub contract list
			// is always that of the general contract, so a subscriber can switch among all of
			// them.
			Contract general = contract.isSub() ? manager.getContractById(contract.getSuperId()) : contract;
			session.setAttribute("contract_general", general);
			session.setAttribute("contract_current", contract);
			session.setAttribute("contract_sublist", manager.getSubContracts(general.getId()));
			session.setAttribute("clientid", contract.getId());
			return true;
		}
		catch (HttpAuthException e)
		{
			// The error name and user name are passed to the error page as request attributes.
			request.setAttribute("error", e.getError().name());
			request.setAttribute("userName", user);
			request.getRequestDispatcher("/pubexecuter?module=admin&action=AuthError").forward(request, response);
			return false;
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Does nothing for action "menu", compared case-insensitively. Otherwise it looks up class
	 * "Action"+action with findAction using the module and the "web." prefix; mid "contract"
	 * forces module contract. Example: action=Balance with mid=contract looks up ActionBalance in
	 * module contract. A web Action is instantiated and run here, while a kernel Action goes
	 * through actionHandler with the session client id, or -1 when none is set.
	 */
	private void executeAction(
			Object webMode,
			String action,
			String module,
			String mid,
			HttpServletRequest request,
			HttpServletResponse response,
			Element rootNode)
	{
		Action webAction = null;
		
				// вызов действия
		if (!action.equalsIgnoreCase("menu"))
		{
			// можем использовать Old & New api
			try
			{
				String className = "Action"+action;
				if (mid.equals("contract"))
					module = "contract";
				
				Class<?> actionClass = findAction(module, "web.", className);
				
				if (actionClass == null)
				{
					// A missing action is only logged; the page is still rendered without action
					// data.
					logger.warn("action = " + module + "." + className + " - not found!");
				}
				else 
				{
					if (Action.class.isAssignableFrom(actionClass))
					{
						try
						{
							webAction = actionClass.asSubclass(Action.class).newInstance();
						}
						catch (Exception e)
						{
							// An instantiation failure leaves webAction null, so no action runs.
							logger.error(e.getMessage(), e);
							
						}
					}
					else if (ru.seltevo.bgbilling.kernel.base.server.action.Action.class.isAssignableFrom(actionClass))
					{
						int cid = -1;
			            Integer clientid = (Integer)request.getSession().getAttribute("clientid");
        				if (clientid != null)
        					cid = clientid.intValue();
						
			            if(ActionResultContentType.jsp.isEquals(webMode))
			            {
			            	// In JSP mode no root element is passed, so the kernel action gets no
			            	// XML tree to fill.
			            	actionHandler.handle(actionClass.asSubclass(ru.seltevo.bgbilling.kernel.base.server.action.Action.class), setup, null, request, response, servletContext, cid, -1);
			            }
			            else
			            {
			            	actionHandler.handle(actionClass.asSubclass(ru.seltevo.bgbilling.kernel.base.server.action.Action.class), setup, rootNode, request, response, servletContext, cid, -1);
			            }
					}
				}
			}
			catch (BGMessageException ex)
			{
				// A BGMessageException message becomes the page's error status; other exceptions
				// are only logged.
				setErrorStatus(request, rootNode, ex.getMessage());
			}
			catch (Exception ex)
			{
				logger.error(ex.getMessage(), ex);
			}
			
			if (webAction != null)
			{
				try
				{
					webAction.init(setup, rootNode, request, response, servletContext);
					if(ActionResultContentType.jsp.isEquals(webMode))
					{
						// The output mode follows webMode: jsp and json map to their own modes,
						// and anything else maps to XSLT.
						webAction.setOutputMode(Action.OUTPUT_MODE_JSP);
					}
					else if(ActionResultContentType.json.isEquals(webMode))
					{
						webAction.setOutputMode(Action.OUTPUT_MODE_JSON);
					}
					else
						webAction.setOutputMode(Action.OUTPUT_MODE_XSLT);
					
					webAction.doAction();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					// Runs even when init or doAction fails, so the action always releases its
					// connection.
					webAction.freeConnection();
				}
			}
		}
	}
	
	/**
	 * Logs only when webquery.log is positive and the request has parameters; it always returns
	 * true, and database failures are only printed. It first tries the table web_query_log_ plus
	 * the month and year; if that table is absent, it uses the name from getMonthTableName,
	 * creates that table when missing and also stores contract and module titles.
	 */
	private boolean logRequest(HttpServletRequest request)
	{
		boolean result = true;
		
		boolean log = (setup.getInt("webquery.log", 0) > 0);

		if (log)
		{
			String queryString = getQueryString(request);
			if (queryString != null && queryString.length() > 0)
			{
				String remoteAddr = ServletUtils.getIpFromHeader(request, setup);
				String module = request.getParameter("module");
				// When the module parameter names a plugin, the plugin id with a "p" prefix is
				// used as mid; otherwise the mid parameter is used.
				BGPluginServer plugin=BGPluginManagerServer.getManager_2().getPlugin(module);
				String mid = "";
				if(plugin!=null){
					mid="p"+plugin.getId();
				}
				else{
					mid = request.getParameter("mid");
				}
				// Read from the session set by the login, unboxed to int.
				int cid = (Integer)request.getSession().getAttribute("clientid");
				
				Connection con = setup.getDBConnectionFromPool();
				try
				{
					Calendar calendar = new GregorianCalendar();
					String table = "web_query_log_"+TimeUtils.format(calendar, "MMyyyy");

					if(ServerUtils.tableExists(con, table))
					{
						String query = 
							"INSERT INTO "+table+
								" (dtime, cid, ip, mid, query )" +
								" VALUES(NOW(), ?, ?, ?, ?)";
						PreparedStatement psInsert = con.prepareStatement(query);
						try
						{
						psInsert.setInt(1, cid);
						psInsert.setString(2, remoteAddr);
						psInsert.setInt(3, Utils.parseInt(mid));
						psInsert.setString(4, queryString);
						
							psInsert.executeUpdate();
						}
						finally
						{
							psInsert.close();
						}
					}
					else
					{
						table = ServerUtils.getMonthTableName("web_query_log", calendar.getTime());
						if(!ServerUtils.tableExists(con, table))
						{
							// The table keys cid and dtime; the title columns are NOT NULL, so the
							// insert below writes empty strings when no title is found.
							final String query = 
								"CREATE TABLE " + table + "(" +
								" dtime DATETIME NOT NULL default '0000-00-00 00:00:00'," +
								"cid INT NOT NULL," +
								"ip VARCHAR(20) NOT NULL," +
								"mid INT NOT NULL, " +
								"query TEXT NOT NULL," +
								"c_title VARCHAR(150) NOT NULL," +
								"m_title VARCHAR(150) NOT NULL," +
								"KEY cid(cid), " +
								"KEY dtime(dtime)" +
						     " )";
						
							Statement st = con.createStatement();
							try
							{
								st.executeUpdate(query);
							}
							finally
							{
								st.close();
							}
						}
						
						// The titles come from the contract and from either the plugin name or the
						// module title.
						Contract contract = new ContractManager(con).getContractById(cid);
						BGModule mod = null;
						if(plugin==null){
							mod = new ModuleAndServiceManager(con).getModule(Utils.parseInt(mid));
						}
						
						final String query = 
							"INSERT INTO "+table +
								" (dtime, cid, ip, mid, query, c_title, m_title )" +
								" VALUES(NOW(), ?, ?, ?, ?, ?, ?)";
						PreparedStatement psInsert = con.prepareStatement(query);
						try
						{
							psInsert.setInt(1, cid);
							psInsert.setString(2, remoteAddr);
							psInsert.setInt(3, Utils.parseInt(mid));
							psInsert.setString(4, queryString);
							psInsert.setString(5, contract != null ? contract.getTitle() : "");
							psInsert.setString(6, plugin!=null ? plugin.getName():(mod != null ? mod.getTitle() : ""));

							psInsert.executeUpdate();
						}
						finally
						{
							psInsert.close();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					ServerUtils.closeConnection(con);
				}
			}
		}
		
		return result;
	}

	/**
	 * Builds one "name => value" line per parameter, keeping only the first value of each.
	 * Example: module=contract and action=menu give "module => contract\naction => menu\n", in the
	 * container's order. With no parameters the result is empty, and logRequest then skips
	 * logging.
	 */
	private String getQueryString(HttpServletRequest request)
	{
		StringBuffer txt = new StringBuffer(400);
		
		Enumeration<?> en = request.getParameterNames();

		while (en.hasMoreElements())
		{
			String name = (String)en.nextElement();
			txt.append(name);
			txt.append(" => ");
			txt.append(request.getParameter(name));
			txt.append("\n");
		}
		return txt.toString();
	}

	/**
	 * Maps module ids (Integer) and plugin ids (String) to their WebMenu classes; it is shared by
	 * all requests and sessions, so every access locks the map.
	 */
	private HashMap<Object, Class<? extends WebMenuBase>> menuMap = new HashMap<Object, Class<? extends WebMenuBase>>(64);
	
	/**
	 * Loads the class named WebMenu in the base module's server package; it returns null when the
	 * module is unknown, the class is absent or the class is not a WebMenuBase.
	 */
	private Class<? extends WebMenuBase> getWebMenuBase(Connection con, int mid) throws Exception
	{
		ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
        BGModule bgModule = manager.getModule(mid);
        
        if (bgModule != null)
        {
        	try
        	{
            	Class<?> result = Class.forName(bgModule.getBaseModule().getPackageServer() + ".WebMenu");
            	return result.asSubclass(WebMenuBase.class);
        	}
        	catch(Exception e)
        	{
        		return null;
        	}
        }
        
        return null;
	}

	private final String WEB_MENU_CACHE_KEY = "webMenu";
	/**
	 * Builds the menu once per session and contract, from each contract module's WebMenu and then
	 * each plugin's. It stores the allowed module list read by doPost, the XML menu element and
	 * the item list. Later requests import a copy of the cached element into their own document.
	 * In JSP mode the element stays null, and a null session attribute is removed, so the JSP
	 * branch rebuilds the menu on each request.
	 */
	private void buildMenu(Connection con, Contract contract, Object webMode, HttpServletRequest request, Element rootNode)
	{
		try
		{
			String cacheKey = WEB_MENU_CACHE_KEY + "_" + contract.getId();  
			String cacheKeyJsp = WEB_MENU_CACHE_KEY + "Jsp" + "_" + contract.getId();  
			Document doc = rootNode.getOwnerDocument();
			HttpSession session = request.getSession();
					
			Element menu = (Element)session.getAttribute(cacheKey);
			if(menu == null)
			{
				List<MenuItem> menuItemList = new ArrayList<MenuItem>();
				
				ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
				List<Integer> moduleList = new ArrayList<Integer>();
				for(BGModule module : msu.getContractModules(contract.getId()))
				{
					int moduleId = module.getId();
					moduleList.add(moduleId);
					Class<? extends WebMenuBase> menuBaseClass;
					// Lookup and load happen under one lock, so concurrent sessions fill the map
					// together.
					synchronized (menuMap)
					{
						menuBaseClass = menuMap.get(moduleId);
						if(menuBaseClass == null)
						{
							menuBaseClass = getWebMenuBase(con, moduleId);
							menuMap.put(moduleId, menuBaseClass);
						}
					}
					
					if(menuBaseClass != null)
					{
						WebMenuBase menuBase = menuBaseClass.newInstance();
						menuItemList.addAll(menuBase.getItems(setup, con, request, moduleId, contract));
					}
				}
				session.setAttribute(contract.getId() + "_allowed_modules", moduleList);
				
				// For plugins the class is loaded outside the lock, and load failures are ignored,
				// leaving no entry for that plugin.
				for(Map.Entry<String, BGPluginServer> pluginEntry : BGPluginManagerServer.getManager_2().getPluginsMap().entrySet())
				{
					String pluginid = pluginEntry.getKey();
					
					Class<? extends WebMenuBase> menuBaseClass;
					synchronized (menuMap)
					{
						menuBaseClass = menuMap.get(pluginid);
					}
					if(menuBaseClass == null)
					{
						try
						{	
							final String packServer = pluginEntry.getValue().getPackServer();
							Class<?> result = Class.forName(packServer + ".WebMenu");
							menuBaseClass = result.asSubclass(WebMenuBase.class);
							synchronized (menuMap)
							{
								menuMap.put(pluginid,menuBaseClass);
							}
						}
						catch(Exception e)
						{
						}
					}
					
					if(menuBaseClass != null)
					{
						WebMenuBase menuBase = menuBaseClass.newInstance();
						menuBase.setPlugin(BGPluginManagerServer.getManager_2().getPlugin(pluginid));
						// Plugin items are requested with module id 0 after the plugin has been
						// set on the menu object.
						menuItemList.addAll(menuBase.getItems(setup, con, request, 0, contract));
					}
				}
				
				if(!ActionResultContentType.jsp.isEquals(webMode))
				{
					menu = doc.createElement("menu");
					
					for(MenuItem menuItem : menuItemList)
					{
						Element item = doc.createElement("item");
						item.setAttribute("mid", String.valueOf(menuItem.getModuleId()));
						item.setAttribute("action", menuItem.getAction()); 
						item.setAttribute("title", menuItem.getTitle());
						item.setAttribute("module", menuItem.getModule());
						menu.appendChild(item);
					}
					
					rootNode.appendChild(menu);
				}
				else
				{
					request.setAttribute("menuItemList", menuItemList);
				}
				
				session.setAttribute(cacheKey, menu);
				session.setAttribute(cacheKeyJsp, menuItemList);
			}
			else
			{
				if(ActionResultContentType.jsp.isEquals(webMode))
				{
					request.setAttribute("menuItemList", session.getAttribute(cacheKeyJsp));
				}
				else
					rootNode.appendChild(doc.importNode(menu, true));
			}
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * In JSP mode the news list goes into a request attribute; otherwise each news document's root
	 * element is imported under "news". On failure the root gets status "error" and the message as
	 * text.
	 */
	private void addNews(Object webMode, HttpServletRequest request, Element rootNode, long groups)
	{
		if(ActionResultContentType.jsp.isEquals(webMode))
		{
			request.setAttribute("newsList", NewsManager.getNewsList(setup, groups));
		}
		else
		{
			Document doc = rootNode.getOwnerDocument();
	
			try
			{
				Element news = doc.createElement("news");
				rootNode.appendChild(news);
				
				for(Document newsDoc : NewsManager.getNewsDocumentList(setup, groups))
				{
					news.appendChild(doc.importNode(newsDoc.getDocumentElement(), true));
				}
			}
			catch (Exception e)
			{
				rootNode.setAttribute("status", "error");
				rootNode.appendChild(doc.createTextNode(e.getLocalizedMessage()));
			}
		}
	}

	/**
	 * The default replaces only a missing parameter; an empty value is returned as it is.
	 */
	private String getParameter(HttpServletRequest request, String name, String defaultValue)
	{
		String value = request.getParameter(name);
		if(value == null)
			value = defaultValue;
		
		return value;
	}

	/**
	 * The contract title is written twice, as both "contract" and "title".
	 */
	@SuppressWarnings("deprecation")
	private void addContractDataToXML(Element el, Contract contract)
	{
		el.setAttribute("id", String.valueOf(contract.getId()));
		el.setAttribute("contract", contract.getTitle());
		el.setAttribute("title", contract.getTitle());
		el.setAttribute("comment", contract.getComment());
		el.setAttribute("balance_mode", String.valueOf(contract.getBalanceMode()));
		el.setAttribute("fc", String.valueOf(contract.getFc()));
	}
}
