package ru.seltevo.bgbilling.kernel.base.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionConType;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Выполняет действия семейства {@link Action} для Executer (клиент) и WebExecuter (личный
 * кабинет).
 */
public class ActionHandler
{
	/** true - обработчик личного кабинета */
	private final boolean web;

	private ActionHandler( boolean web )
	{
		this.web = web;
	}

	/**
	 * Handler for the client's executer; settings come with each call.
	 */
	public static ActionHandler newInstance( Setup setup )
	{
		return new ActionHandler( false );
	}

	/**
	 * Handler for the web cabinet: it also publishes the action's dataMap as the request
	 * attribute "dataMap", which the JSP and JSON output of WebExecuter read.
	 */
	public static ActionHandler newWebInstance( Setup setup )
	{
		return new ActionHandler( true );
	}

	/**
	 * Creates the action, gives it its connections (see ActionConType: none or 1 - master,
	 * 2 - slave, other - both), runs it and closes the connections. SQL errors come back as
	 * BGException.
	 */
	public void handle( Class<? extends Action> actionClass, Setup setup, Element rootNode,
		HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, int cid, int userId )
		throws BGException
	{
		Action action;
		try
		{
			action = actionClass.newInstance();
		}
		catch( Exception e )
		{
			throw new BGException( "Не удалось создать действие " + actionClass.getName(), e );
		}

		action.setup = setup;
		action.rootNode = rootNode;
		action.request = request;
		action.response = response;
		action.servletContext = servletContext;
		action.cid = cid;
		action.userId = userId;

		if( web )
		{
			request.setAttribute( "dataMap", action.dataMap );
		}

		ActionConType type = actionClass.getAnnotation( ActionConType.class );
		if( type == null || type.value() == 1 )
		{
			action.con = action.conSlave = setup.getDBConnectionFromPool();
		}
		else if( type.value() == 2 )
		{
			action.con = action.conSlave = setup.getDBSlaveConnectionFromPool();
		}
		else
		{
			action.con = setup.getDBConnectionFromPool();
			action.conSlave = setup.getDBSlaveConnectionFromPool();
		}

		try
		{
			action.doAction();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		finally
		{
			ServerUtils.closeConnection( action.con );
			if( action.conSlave != action.con )
			{
				ServerUtils.closeConnection( action.conSlave );
			}
		}
	}
}
