package seltevo.billing.server;

import com.Ostermiller.util.Base64;

import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Общий класс для реализации логики сервлетов системы.
 * 
 */
public abstract class CommonExecuter extends HttpServlet
{
	public static final String TRANSFORMER_PARAMETERS	= "seltevo.billing.server.transformer.parameters";

	protected static final Logger logger = Logger.getLogger("server");

    protected Setup setup;

	protected final XSLManager xslManager = XSLManager.getInstance();

	protected CommonExecuter()
    {
	}

    protected ServletContext servletContext;

    /**
     * Ищет реализацию конкретного действия в конретном модуле системы.
     * 
     * @param module
     *            Имя модуля содержащего класс действия.
     * @param mode
     *            Имя режима, указывающего что пользователь хотел сделать с
     *            объектом "object".
     * @param className
     *            Имя действия.
     * @return Expected class Object, extends {@link Action}
     */
    protected Class<?> findAction(String module, String mode, String className)
    {
        Class<?> action = null;
        try
        {
            String packageName = null;

            Map<String, String> modulesMap = (Map)getServletContext().getAttribute("installed_modules_map");
            String packServer = modulesMap.get(module);
            if (packServer == null)
            {
                BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPlugin(module);
                if (plugin != null){
                  packServer = plugin.getPackServer();
                }
            }

            if (packServer != null) {
            	packageName = packServer + ".";
            } else {
            	packageName = "seltevo.billing.server." + module + ".";
            }

            
            // пробуем в пакете action
            try {
                StringBuilder buf = new StringBuilder();
                buf.append(packageName);
                if(!packageName.endsWith(".action.")) {
                	buf.append("action.");
                }
                buf.append(mode);
                buf.append(className);
            	action = Class.forName(buf.toString());
            }
            catch (Exception e) { }
            
            // пробуем искать в пакете ru.seltevo.bgbilling.modules
            if (action == null) {
            	try {
                    action = Class.forName("ru.seltevo.bgbilling.modules." + module + ".server.action." + mode + className);
                }
                catch (Exception e) { }
            }
            
            // пробуем искать в пакете ru.seltevo.bgbilling.kernel
            if (action == null) {
                try {
                    action = Class.forName("ru.seltevo.bgbilling.kernel." + module + ".server.action." + mode + className);
                }
                catch (Exception e) { }
            }   
                    
            String[] packs = null;

            // пробуем искать в пакетах, объявленных модулем
            if (action == null) {
            	if ("script".equals(module)) {
            		packs = new String[] { "ru.seltevo.bgbilling.kernel.script.server.action." };
            	} else {
            		String moduleClass = packageName + "Module";
					ApplicationModule am = Utils.newInstance(moduleClass, ApplicationModule.class);
                    packs = am.getPackages();
            	}
           		if (packs != null) {
               		for (int i=0; i<packs.length; i++) {
	           			String actionClass = packs[i] + className;
	                   	try {
	                        action = Class.forName(actionClass);
	                    }
	                    catch (Exception e) { }
						if (action != null) {
	                   		return action;
						}
		            }
            	}
            }
        }
        catch (Exception ex)
        {
        }
        return action;
    }

	/**
	 * Ищет значения полей логина и пароля.<br>
	 * Просматриваются поля: заголовок "Authorization", параметры user и pswd запроса.<br>
	 * Помещается в значения атрибутов userName и userPswd запроса.<br>
	 * Кодировка определяется параметром конфигурации encoding.
	 * @param request Запрос клиента.
	 */
	protected void getLoginAndPassword(HttpServletRequest request)
	{
		String userName = null;
		String userPswd = null;

		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			authorization = authorization.substring (6).trim();

			String unencoded = Utils.base64Decode(authorization);

			int colon = unencoded.indexOf(':');
			if (colon > 0) {
				try {
					String encoding = setup.get("encoding", "Cp1251");
					userName = unencoded.substring(0, colon);
					userName = Utils.charsetConvert(userName, encoding);
					userPswd = unencoded.substring(colon + 1);
					userPswd = Utils.charsetConvert(userPswd, encoding);
				}
				catch (Exception ex) {
					userName = null;
					userPswd = null;
					ex.printStackTrace();
				}
			}
		}
		if (userName == null) {
			String value = request.getParameter("user");
			if (value != null) {
				userName = value;
			}
		}
		if (userPswd == null) {
			String value = request.getParameter("pswd");
			if (value != null) {
				userPswd = value;
			}
		}

		if (userName != null) {
			request.setAttribute("userName", userName);
		}
		if (userPswd != null) {
			request.setAttribute("userPswd", userPswd);
		}
	}

	/**
	 * Помечает документ ответа как ошибочный и добавляет текст ошибки.
	 *
	 * @param request
	 * @param rootNode
	 * @param msg
	 */
	protected void setErrorStatus(HttpServletRequest request, Element rootNode, String msg)
	{
		if (msg == null) {
			msg = "Неизвестная ошибка ...";
		}
		rootNode.setAttribute("status", "error");
		rootNode.setAttribute("errcode", String.valueOf(msg.hashCode() & 0xFFFFFFFFL));

		XMLUtils.createTextNode(rootNode, msg);

		try {
			HttpServletResponse response = (HttpServletResponse)request.getAttribute("response");
			if (null != response) {
				response.setHeader("bgbilling-error", Base64.encode(msg, "Cp1251"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Сохраняет источник запроса для последующих переходов в сессии клиета.
	 * @param request Запрос.
	 */
	protected void rememberBackUrl(HttpServletRequest request) 
	{
		String backUrl = request.getParameter("backUrl");
		if (!Utils.isEmptyString(backUrl)) {
			request.getSession().setAttribute("backUrl", backUrl);
		}
	}

	/**
	 * Возвращает значение первого найденного параметра запроса.
	 *
	 * @param defaultStr
	 * @param request
	 * @param params
	 * @return
	 */
	protected String getRequestParameters(String defaultStr, HttpServletRequest request, String ... params)
	{
		String result = null;

		for (String param : params) {
			if ((result = request.getParameter(param)) != null) {
				break;
			}
		}
		return (result == null ? defaultStr : result);
	}

	/**
	 * Возвращает идентификатор модуля системы, к которому относится данный запрос.
	 * 
	 * @param request
	 * @return
	 * @throws BGMessageException
	 */
    protected static int getModuleId(HttpServletRequest request)
    	throws BGMessageException
    {
	    int moduleId = 0;

	    // Get path components
	    String pathInfo = request.getPathInfo();
	    if (pathInfo != null)
	    {
		    String[] params = Pattern.compile("/").split(pathInfo);

		    switch (params.length)
		    {
		        case 0:
		        case 1:
		        	moduleId = 0;
		        	break;
		        	
		        case 2:
				default:
					// modId
					moduleId = Utils.parseInt(params[1], 0);
					break;
		    }
	    }
	    
	    if (moduleId <= 0)
	    	throw new BGMessageException("Invalid URL: mid missing! [pathInfo = " + pathInfo + "]");
	    
	    return moduleId;
	} // end of getModuleId

}
