package seltevo.billing.server.script.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Функция скрипта поведения (таблица script_function): код BeanShell с методом
 * onEvent( event, setup, con, conSlave ), вызываемым на события выбранных типов. Функции скрипта 0
 * - глобальные, они работают на события всех договоров.
 */
public class Function
	extends Script
{
	private int scriptId;
	/** ключи типов событий "moduleID_eventID" */
	private List<String> eventTypeIdList = new ArrayList<String>();

	public int getScriptId()
	{
		return scriptId;
	}

	public void setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
	}

	public List<String> getEventTypeIdList()
	{
		return eventTypeIdList;
	}

	public void setEventTypeIdList( List<String> eventTypeIdList )
	{
		this.eventTypeIdList = eventTypeIdList;
	}
}
