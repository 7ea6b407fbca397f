package seltevo.billing.server.script.bean;

/**
 * Тип события, на который можно повесить функцию скрипта (таблица script_event_type). Тип
 * задаётся модулем и кодом события в нём; функции хранят его как "moduleID_eventID".
 */
public class EventType
{
	/** "0" - ядро, "p&lt;uid&gt;" - плагин, иначе код модуля */
	private String moduleID;
	private int eventID;
	private String title;

	public String getModuleID()
	{
		return moduleID;
	}

	public void setModuleID( String moduleID )
	{
		this.moduleID = moduleID;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void setEventID( int eventID )
	{
		this.eventID = eventID;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
