package seltevo.billing.server.load;

import org.apache.log4j.Logger;

/**
 * Supplies records to a loader one by one through getRecord. finishLoad does nothing unless
 * overridden.
 */
abstract public class LoadIn
{
    protected BaseLoader loader;
    protected static Logger log = Logger.getLogger("dataloader");

    public LoadIn(BaseLoader loader)
    {
        this.loader = loader;
    }

    /**
     * Получить следующую запись для обработки
     */
    public abstract Object getRecord() throws Exception;

    /**
     * Выполнить необходимые действия по окончании загрузки
     */
    public void finishLoad()
    {}
}
