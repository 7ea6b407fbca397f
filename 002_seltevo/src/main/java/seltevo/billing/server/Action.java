package seltevo.billing.server;

import seltevo.billing.common.BGException;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Интерфейс всех команд системы.
 * <p>
 * Реализующие интерфейс классы содержат код выполнения какой-либо логической операции
 * системы. Выполнение операции и вывод результата выполнения осуществляются в несколько шагов:
 * <ol>
 * <li> Создание объекта действия
 * <li> Инициализация объекта действия {@link #init(Setup, Element, HttpServletRequest, HttpServletResponse, ServletContext)}
 * <li> Установка режима вывода {@link #setOutputMode(int)} (опционально, если результат выполнения выводится не в формате XML)
 * <li> Выполнение действия {@link #doAction()}
 * <li> Освобождение используемомого соединения с базой данных {@link #freeConnection()}
 * </ol>
 * 
 */
public interface Action
{
    // Атрибуты запроса с параметрами договора
    public static final String CONTRACT_GENERAL = "contract_general";
    
    public static final String CONTRACT_CURRENT = "contract_current";
    
    public static final String CONTRACT_LOGGED = "logged_as_cid";
    
    // Атрибут запроса со списком субдоговоров
    public static final String CONTRACT_SUBLIST = "contract_sublist";
    
    // Атрибут запроса, в котором содержится идентификатор клиента
    public static final String CLIENT_ID = "clientid";

    // Режимы вывода результата выполнения команды
    public static final int OUTPUT_MODE_XSLT = 0; // XML + XSLT
    public static final int OUTPUT_MODE_JSP = 1;  // JSP
    public static final int OUTPUT_MODE_JSON = 2; // JSON

    /**
     * Инициализирует объект действия.
     * 
     * @param setup параметры конфигурации
     * @param rootNode узел документа, в который будут помещены данные, возвращаемые командой
     * @param request запрос, выполняемый командой
     * @param response ответ на запрос {@code request}
     * @param servletContext контекст сервлета
     */
    public void init(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext);
    
    /**
     * Выполняет действие.
     * 
     * @throws SQLException
     * @throws BGException
     */
    public void doAction()
	    throws SQLException, BGException;

    /**
     * Освобождает используемое соединение с базой данных.
     */
    public void freeConnection();

    /**
     * Устанавливает режим вывода результата выполнения команды.
     * 
     * @param outputMode режим вывода результата
     */
    public void setOutputMode(final int outputMode);
    
} // end of class
