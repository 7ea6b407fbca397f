package ru.seltevo.bgbilling.kernel.base.server.action;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Базовый класс действий, которые выполняет {@link ActionHandler}. Обработчик создаёт новый
 * объект на каждый запрос, заполняет поля и вызывает {@link #doAction()}; соединения с БД
 * он же и закрывает.
 */
public abstract class Action
{
	protected Setup setup;

	/** основное соединение; вид соединений задаёт аннотация ActionConType */
	protected Connection con;

	protected Connection conSlave;

	/** узел ответа; null, когда личный кабинет строит ответ через JSP */
	protected Element rootNode;

	protected HttpServletRequest request;

	protected HttpServletResponse response;

	protected ServletContext servletContext;

	/** договор запроса, -1 - нет */
	protected int cid;

	/** пользователь, -1 - запрос из личного кабинета */
	protected int userId;

	/** данные для JSP и JSON личного кабинета (атрибут запроса dataMap) */
	protected Map<String, Object> dataMap = new HashMap<String, Object>();

	public abstract void doAction()
		throws BGException, SQLException;
}
