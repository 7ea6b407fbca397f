package ru.seltevo.bgbilling.kernel.script.common;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;

/**
 * Веб-сервис скриптов (адрес .../Script).
 */
@WebService
public interface WSScript
{
	/**
	 * Библиотеки скриптов по имени, с текстом.
	 */
	List<ScriptLibrary> list()
		throws BGException;
}
