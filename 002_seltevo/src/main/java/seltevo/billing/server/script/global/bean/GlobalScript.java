package seltevo.billing.server.script.global.bean;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Глобальный скрипт (таблица global_script): запускается вручную или по расписанию
 * (GlobalScriptTimer), без привязки к договору.
 */
public class GlobalScript
	extends Script
{
}
