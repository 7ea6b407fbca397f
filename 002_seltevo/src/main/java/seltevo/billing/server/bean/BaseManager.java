package seltevo.billing.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Класс базовый для всех менеджеров, которым для работы требуется
 * подключение к БД и настройки
 */
public class BaseManager {
    /**
     * Подключение к БД
     */
    protected Connection con = null;

    /**
     * Настройки сервера
     */
    protected DefaultServerSetup setup = null;

    /**
     * Создание менеджера
     */
    public BaseManager(Connection con, DefaultServerSetup setup) {
        // Both references are kept as given; this class never opens or closes the connection
        // itself.
        this.con = con;
        this.setup = setup;
    }
}
