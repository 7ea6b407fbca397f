package ru.seltevo.bgbilling.kernel.base.server.ws;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.module.BGModuleElement;
import seltevo.billing.server.module.BGModuleManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.jws.WebService;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.model.RuntimeModeler;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Веб-сервисы (JAX-WS RI) за Executer: адрес {@code .../executer/<module>/[<mid>/]<name>}.
 * <p>
 * Реализации сервисов объявляют модули в module.xml точкой расширения с именем этого класса:
 * {@code <extension point="ru.seltevo.bgbilling.kernel.base.server.ws.JaxWS"><endpoint name="EntityService"
 * class="ru.seltevo.oss.kernel.entity.server.service.EntityServiceImpl"/></extension>}. Сервис
 * находится по имени (последней части адреса).
 * <p>
 * Вызов метода требует SOAP-заголовок {@code auth} (атрибуты user и pswd, пространство имён
 * {@value #AUTH_NAMESPACE}); пользователь проверяется через JAAS, как в Executer, затем
 * проверяются права на метод (PermissionChecker). Объект сервиса создаётся на каждый вызов и
 * получает соединение с БД и код модуля через {@link AbstractService}. WSDL и схемы отдаются
 * без авторизации.
 */
public class JaxWS
{
	private static final Logger logger = Logger.getLogger( JaxWS.class );

	public static final String AUTH_NAMESPACE = "http://ws.base.kernel.bgbilling.seltevo.ru/";

	private static final QName AUTH_HEADER = new QName( AUTH_NAMESPACE, "auth" );

	/** имена атрибутов сессии с авторизацией веб-сервисов */
	private static final String SESSION_USER = "ws.user";
	private static final String SESSION_PSWD = "ws.pswd";
	private static final String SESSION_USER_ID = "ws.user_id";

	/** текущий вызов в потоке запроса */
	private static final ThreadLocal<Call> currentCall = new ThreadLocal<Call>();

	private final ServletContext servletContext;
	private final Setup setup;
	private final PermissionChecker permissionChecker;
	private final ServletAdapterList adapterList;

	/** имя сервиса -> класс реализации; читается из module.xml при первом вызове */
	private Map<String, String> implementations = null;

	/** имя сервиса -> адаптер */
	private final Map<String, ServletAdapter> adapters = new HashMap<String, ServletAdapter>();

	/**
	 * Данные вызова веб-сервиса.
	 */
	static final class Call
	{
		final HttpServletRequest request;
		/** модуль из адреса */
		final String module;
		/** код модуля из адреса, 0 - нет */
		final int mid;
		/** имя сервиса */
		final String name;
		/** открыто на время вызова метода */
		Connection con;
		/** пользователь, вызвавший метод */
		int userId;

		Call( HttpServletRequest request, String module, int mid, String name )
		{
			this.request = request;
			this.module = module;
			this.mid = mid;
			this.name = name;
		}
	}

	public JaxWS( ServletContext servletContext, Setup setup, PermissionChecker permissionChecker )
	{
		this.servletContext = servletContext;
		this.setup = setup;
		this.permissionChecker = permissionChecker;
		this.adapterList = new ServletAdapterList( servletContext );
	}

	/**
	 * The call being served in this thread, or null outside a call.
	 */
	static Call currentCall()
	{
		return currentCall.get();
	}

	/**
	 * Serves a request whose path info is /module/[mid/]name: SOAP calls, ?wsdl and ?xsd=N.
	 */
	public void handle( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		String[] parts = request.getPathInfo().substring( 1 ).split( "/" );
		if( parts.length < 2 || parts.length > 3 )
		{
			response.sendError( HttpServletResponse.SC_NOT_FOUND, "Invalid web service address: " + request.getPathInfo() );
			return;
		}

		String module = parts[0];
		String name = parts[parts.length - 1];
		int mid = 0;
		if( parts.length == 3 )
		{
			try
			{
				mid = Integer.parseInt( parts[1] );
			}
			catch( NumberFormatException e )
			{
				response.sendError( HttpServletResponse.SC_NOT_FOUND, "Invalid module id: " + request.getPathInfo() );
				return;
			}
		}

		ServletAdapter adapter;
		try
		{
			adapter = getAdapter( name, request.getServletPath() + request.getPathInfo() );
		}
		catch( Exception e )
		{
			logger.error( "Web service " + name + " start error", e );
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Web service " + name + " start error: " + e.getMessage() );
			return;
		}

		if( adapter == null )
		{
			response.sendError( HttpServletResponse.SC_NOT_FOUND, "Web service not found: " + name );
			return;
		}

		currentCall.set( new Call( request, module, mid, name ) );
		try
		{
			adapter.handle( servletContext, request, response );
		}
		finally
		{
			currentCall.remove();
		}
	}

	/**
	 * The adapter of the named service, created on its first call. The address of that first call
	 * is the one the service's WSDL publishes (the client sets the address itself anyway).
	 */
	private synchronized ServletAdapter getAdapter( String name, String urlPattern )
		throws ClassNotFoundException
	{
		ServletAdapter adapter = adapters.get( name );
		if( adapter == null )
		{
			if( implementations == null )
			{
				implementations = loadImplementations();
			}
			String className = implementations.get( name );
			if( className == null )
			{
				return null;
			}

			Class<?> implClass = Class.forName( className );

			// the client looks the service up as {namespace of the interface}serviceName, where
			// serviceName defaults to the interface's simple name (see ClientContext.getPort)
			Class<?> sei = implClass;
			String endpointInterface = implClass.getAnnotation( WebService.class ).endpointInterface();
			if( endpointInterface.length() > 0 )
			{
				sei = Class.forName( endpointInterface );
			}
			WebService ws = sei.getAnnotation( WebService.class );
			String namespace = ws.targetNamespace();
			if( namespace.length() == 0 )
			{
				namespace = RuntimeModeler.getNamespace( sei.getPackage().getName() );
			}
			String serviceName = ws.serviceName().length() > 0 ? ws.serviceName() : sei.getSimpleName();

			WSEndpoint<?> endpoint = WSEndpoint.create( implClass, false, new CallInvoker( implClass ),
				new QName( namespace, serviceName ), new QName( namespace, serviceName + "Port" ),
				null, BindingImpl.create( BindingID.parse( implClass ) ), null, null, (EntityResolver)null, true );
			adapter = adapterList.createAdapter( name, urlPattern, endpoint );
			adapters.put( name, adapter );
			logger.info( "Web service " + name + " (" + className + ") started at " + urlPattern );
		}
		return adapter;
	}

	/**
	 * Service name -> implementation class from the endpoint elements of the modules' extensions
	 * for this class.
	 */
	private Map<String, String> loadImplementations()
	{
		Map<String, String> result = new HashMap<String, String>();
		for( BGModuleElement extension : BGModuleManager.extensionListForPoint( JaxWS.class.getName() ) )
		{
			NodeList list = extension.getElement().getElementsByTagName( "endpoint" );
			for( int i = 0; i < list.getLength(); i++ )
			{
				Element endpoint = (Element)list.item( i );
				result.put( endpoint.getAttribute( "name" ), endpoint.getAttribute( "class" ) );
			}
		}
		return result;
	}

	/**
	 * Runs one method call: authentication, permission check, a new service object with its own
	 * connection. Errors reach the client as a SOAP fault with the BGException message.
	 */
	private class CallInvoker
		extends Invoker
	{
		private final Class<?> implClass;

		CallInvoker( Class<?> implClass )
		{
			this.implClass = implClass;
		}

		/**
		 * Nothing to prepare: a service object is made for each call. (The inherited method
		 * refuses to run.)
		 */
		@Override
		public void start( WSWebServiceContext context, @SuppressWarnings( "rawtypes" ) WSEndpoint endpoint )
		{
		}

		@Override
		public Object invoke( Packet packet, Method method, Object... args )
			throws InvocationTargetException, IllegalAccessException
		{
			Call call = currentCall.get();
			call.con = setup.getDBConnectionFromPool();
			try
			{
				if( call.con == null )
				{
					throw new BGException( "Нет соединения с базой данных!" );
				}

				int userId = authenticate( packet, call );
				call.userId = userId;

				String message = permissionChecker.checkPermission( call.con, userId, call.module, call.mid, call.name, method.getName() );
				if( message != null )
				{
					throw new BGException( message );
				}

				Object service;
				try
				{
					service = implClass.newInstance();
				}
				catch( InstantiationException e )
				{
					throw new BGException( "Не удалось создать сервис " + implClass.getName(), e );
				}
				return method.invoke( service, args );
			}
			catch( BGException e )
			{
				throw new InvocationTargetException( e );
			}
			finally
			{
				ServerUtils.closeConnection( call.con );
				call.con = null;
			}
		}
	}

	/**
	 * Logs the user of the auth header in, or takes the user of the HTTP session when the same
	 * login and password were accepted before. Returns the user id.
	 */
	private int authenticate( Packet packet, Call call )
		throws BGException
	{
		Header auth = packet.getMessage().getHeaders().get( AUTH_HEADER, true );
		if( auth == null )
		{
			throw new BGException( "Нет заголовка авторизации" );
		}
		String user = auth.getAttribute( "", "user" );
		String pswd = auth.getAttribute( "", "pswd" );
		if( user == null || pswd == null )
		{
			throw new BGException( "Нет параметра(ов) user и/или pswd" );
		}

		HttpSession session = call.request.getSession( true );
		Integer userId = (Integer)session.getAttribute( SESSION_USER_ID );
		if( userId != null && user.equals( session.getAttribute( SESSION_USER ) ) && pswd.equals( session.getAttribute( SESSION_PSWD ) ) )
		{
			return userId;
		}

		try
		{
			final Connection con = call.con;
			final String login = user;
			final char[] password = pswd.toCharArray();
			LoginContext context = new LoginContext( "1".equals( setup.get( "bgsecure.jaas.ldap", null ) ) ? "executer_ldap" : "executer",
				new CallbackHandler()
				{
					public void handle( Callback[] callbacks )
					{
						for( Callback callback : callbacks )
						{
							if( callback instanceof NameCallback )
							{
								((NameCallback)callback).setName( login );
							}
							else if( callback instanceof PasswordCallback )
							{
								((PasswordCallback)callback).setPassword( password );
							}
							else if( callback instanceof UserLoginModule.ConnectionCallback )
							{
								((UserLoginModule.ConnectionCallback)callback).setConnection( con );
							}
						}
					}
				} );
			context.login();

			Subject subject = context.getSubject();
			for( UserLoginModule.UserPrincipal principal : subject.getPrincipals( UserLoginModule.UserPrincipal.class ) )
			{
				userId = principal.getUser().getID();
				break;
			}
		}
		catch( LoginException e )
		{
			throw new BGException( e.getLocalizedMessage() );
		}

		if( userId == null )
		{
			throw new BGException( "Пользователь \"" + user + "\" не найден" );
		}

		session.setAttribute( SESSION_USER, user );
		session.setAttribute( SESSION_PSWD, pswd );
		session.setAttribute( SESSION_USER_ID, userId );
		return userId;
	}
}
