package seltevo.billing.common.cache;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс реализует функциональность загрузки отдельных документов в кэш.
 * 
 */
public abstract class CacheDocumentLoader
	extends ActionBase
{
	public CacheDocumentLoader()
	{
	}
	
	/**
	 * Загружает документ в кэш.
	 * 
	 * @param key ключ документа
	 * @param setup параметры конфигурации системы
	 * @param rootNode узел документа, в который будет помещено содержимое загруженного документа
	 * @param request запрос, в контексте которого осуществляется загрузка в кэш
	 * @param response ответ на запрос {@code request}
	 * @param servletContext контекст сервлета
	 * @throws SQLException
	 */
	public void loadDocument(String key, Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
		throws SQLException
	{
		super.init(setup, rootNode, request, response, servletContext);
		try
		{
			doDocument(key);
		}
		finally
		{
			super.freeConnection();
		}
	}

	@Override
	public void doAction() {
	}

	/**
	 * Выполняет загрузку документа в кэш.
	 * 
	 * @param key ключ документа
	 * @throws SQLException
	 */
	abstract protected void doDocument(String key)
		throws SQLException;
}
