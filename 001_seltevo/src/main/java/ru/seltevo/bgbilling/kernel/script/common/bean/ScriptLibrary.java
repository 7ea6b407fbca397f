package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Библиотека скриптов: общий код BeanShell под уникальным именем (name), с описанием (title).
 */
public class ScriptLibrary
	extends Script
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}
}
